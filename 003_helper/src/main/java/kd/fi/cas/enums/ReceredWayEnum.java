/*
 * Gives the stored strings for how a transaction detail was posted: by rule, by hand, or merged by
 * hand.
 */
package kd.fi.cas.enums;

/**
 * 交易明细入账方式
 */
public enum ReceredWayEnum {

    RULE("rule"),            // 规则入账
    HAND("hand"),            // 手工入账
    HANDMERGE("handmerge");  // 合并手工入账

    private final String value;

    ReceredWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
