/*
 * Gives the stored codes "1" to "4" for claim, change, appeal and adjust actions, read through
 * getValue.
 */
package kd.fi.cas.enums;

/**
 * 认领类型
 */
public enum ClaimTypeEnum {

    CLAIM("1"),   // 认领
    CHANGE("2"),  // 变更
    APPEAL("3"),  // 申诉
    ADJUST("4");  // 调整

    private final String value;

    ClaimTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
