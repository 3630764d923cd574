package kd.fi.cas.enums;

/**
 * 结算方式类型
 */
public enum SettleMentTypeEnum {

    /**
     * Codes 0 to 7 follow declaration order, so ordinal() equals the numeric code.
     */
    MONEY("0"),       // 现金
    BANK("1"),        // 银行承兑汇票
    BUSINESS("2"),    // 商业承兑汇票
    CHECK("3"),       // 支票
    PROMISSORY("4"),  // 本票
    COLLECT("5"),     // 托收
    CREDIT("6"),      // 信用证
    VIRTUAL("7");     // 虚拟结算

    private final String value;

    SettleMentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
