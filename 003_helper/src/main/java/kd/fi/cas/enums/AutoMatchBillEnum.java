/*
 * Bill kinds that appear in auto-match records. Each has a one-character record code and the
 * entity key of the bill it refers to.
 */
package kd.fi.cas.enums;

/**
 * 自动关联匹配记录的单据类型：值为匹配记录中的 record 标识，名称为单据实体
 */
public enum AutoMatchBillEnum {

    TRANSDETAIL("0", "bei_transdetail"),
    RECBILL("1", "cas_recbill"),
    PAYBILL("2", "cas_paybill"),
    AGENTPAYBILL("3", "cas_agentpaybill");

    private final String value;
    private final String name;

    AutoMatchBillEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * Linear search by code. An unknown or null code returns null rather than throwing, so callers
     * must check the result; for example, "2" yields PAYBILL.
     */
    public static AutoMatchBillEnum getByValue(String value) {
        for (AutoMatchBillEnum bill : values()) {
            if (bill.value.equals(value)) {
                return bill;
            }
        }
        return null;
    }
}
