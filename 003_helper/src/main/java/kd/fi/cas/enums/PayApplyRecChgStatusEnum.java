/*
 * Holds the code "1" that marks a payment application detail line as being changed.
 */
package kd.fi.cas.enums;

/**
 * 付款申请单申请明细变更状态
 */
public enum PayApplyRecChgStatusEnum {

    CHGING("1");  // 变更中

    private final String value;

    PayApplyRecChgStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
