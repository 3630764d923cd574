/*
 * Balance kinds with string codes; log rows store and filter on getValue(), not the constant name.
 */
package kd.fi.cas.business.balancemodel.log.enums;

/**
 * 余额类型
 */
public enum BalanceType {

    CASH("1"),     // 现金日记账余额
    JOURNAL("2"),  // 银行日记账余额
    STATE("3");    // 银行对账单余额

    private final String value;

    BalanceType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
