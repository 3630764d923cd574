/*
 * Gives the posting status codes of a transaction detail: "0" for pending and "3" for posted.
 */
package kd.fi.cas.enums;

/**
 * 交易明细入账状态
 */
public enum ReceredtypeEnum {

    Pending("0"),    // 待入账
    ACCOUNTED("3");  // 已入账

    private final String value;

    ReceredtypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
