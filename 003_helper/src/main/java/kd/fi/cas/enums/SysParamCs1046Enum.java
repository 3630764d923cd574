/*
 * Gives codes "1" to "4" for the payment confirmation items of parameter cs1046, read through
 * getValue.
 */
package kd.fi.cas.enums;

/**
 * 参数cs1046付款确认项
 */
public enum SysParamCs1046Enum {

    DIFF("1"),     // 差异币别支付
    FEE("2"),      // 支付手续费
    FOREIGN("3"),  // 外汇换汇
    PAYDATE("4");  // 付款日期

    private final String value;

    SysParamCs1046Enum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
