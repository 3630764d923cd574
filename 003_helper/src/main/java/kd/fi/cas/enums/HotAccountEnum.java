/*
 * Marks a bill as the red-reversing bill or the reversed bill, using string codes from getValue.
 */
package kd.fi.cas.enums;

/**
 * 红冲标识
 */
public enum HotAccountEnum {

    HOTBILL("1"),    // 红冲单据
    HOTEDBILL("2");  // 被红冲单据

    private final String value;

    HotAccountEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
