/*
 * Bank account status codes; only the normal status is defined, with the stored value normal.
 */
package kd.fi.cas.enums;

/**
 * 银行账户状态
 */
public enum BankAcctStatusEnum {

    NORMAL("normal");  // 正常

    private final String value;

    BankAcctStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
