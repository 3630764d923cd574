/*
 * Holds the code "1" for normal transfer priority, read through getValue.
 */
package kd.fi.cas.enums;

/**
 * 调拨优先级
 */
public enum PriorityEnum {

    PUBLIC("1");  // 普通

    private final String value;

    PriorityEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
