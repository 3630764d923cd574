/*
 * Holds the stored code "0", meaning a transaction detail has not been smart-matched yet.
 */
package kd.fi.cas.enums;

/**
 * 交易明细智能匹配状态
 */
public enum MatchStatusEnum {

    UNSMARTMATCH("0");  // 未智能匹配

    private final String value;

    MatchStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
