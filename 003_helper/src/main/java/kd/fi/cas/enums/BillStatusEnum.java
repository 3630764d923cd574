package kd.fi.cas.enums;

/**
 * 单据状态
 */
public enum BillStatusEnum {

    /**
     * Single-letter codes A to J in declaration order; BalanceAdjustHelper filters on SUBMIT and
     * AUDIT.
     */
    SAVE("A"),        // 暂存
    SUBMIT("B"),      // 已提交
    AUDIT("C"),       // 已审核
    PAY("D"),         // 已付款/已收款
    BEING("E"),       // 付款处理中
    DRAFTING("F"),    // 出票中
    CHARGEBANK("G"),  // 已退单
    DEAD("H"),        // 已作废
    REFUND("I"),      // 已退款
    RENOTE("J");      // 已退票

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
