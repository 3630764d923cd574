/*
 * Gives the stored strings for the bill transaction kinds endorse, receive bill and related
 * payment, each returned by getValue.
 */
package kd.fi.cas.enums;

/**
 * 票据交易类型
 */
public enum LogBizTypeEnum {

    ENDORSE("endorse"),          // 背书
    RECEIVEBILL("receivebill"),  // 收票
    RELATEDPAY("relatedpay");    // 关联付款

    private final String value;

    LogBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
