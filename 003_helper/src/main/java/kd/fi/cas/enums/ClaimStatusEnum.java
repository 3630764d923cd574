/*
 * Gives the stored codes "1" to "6" for the claim states of a claim notice, from waiting to under
 * appeal. getValue returns the code.
 */
package kd.fi.cas.enums;

/**
 * 认领通知单认领状态
 */
public enum ClaimStatusEnum {

    WAIT("1"),     // 待认领
    PART("2"),     // 部分认领
    CLAIMED("3"),  // 已认领
    SURE("4"),     // 已确认
    CHANGE("5"),   // 变更中
    APPEAL("6");   // 申诉中

    private final String value;

    ClaimStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
