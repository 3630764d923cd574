/*
 * Gives the letter codes "A" to "E" for a payment detail's state: unpaid, paying, paid, cancelled
 * or being scheduled.
 */
package kd.fi.cas.enums;

/**
 * 付款明细支付状态
 */
public enum PayStatusEnum {

    NOTPAYING("A"),       // 未付款
    PAYING("B"),          // 付款中
    PAYMENTSUCCESS("C"),  // 付款成功
    CLANCEL("D"),         // 已撤销
    PAYSCHEFUND("E");     // 排款中

    private final String value;

    PayStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
