/*
 * Holds the stored string codes for a claim bill's unhandled and handled states, read through
 * getValue.
 */
package kd.fi.cas.enums;

/**
 * 认领单处理状态
 */
public enum ClaimHandleStatusEnum {

    NOTCLAIM("0"),  // 未处理
    CLAIMED("1");   // 已处理

    private final String value;

    ClaimHandleStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
