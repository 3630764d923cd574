/*
 * Gives the payment status codes of a payment application: "0" for not paid and "2" for paid.
 */
package kd.fi.cas.enums;

/**
 * 付款申请单付款状态
 */
public enum PayApplyPayStatusEnum {

    NOTPAYING("0"),  // 未付款
    SUCCESS("2");    // 已付款

    private final String value;

    PayApplyPayStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
