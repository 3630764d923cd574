/*
 * Gives the stored code for who bears the bank fee: payer, payee or both, read through getValue.
 */
package kd.fi.cas.enums;

/**
 * 手续费承担方
 */
public enum FeePayerEnum {

    PAY("1"),   // 付款方承担
    REC("2"),   // 收款方承担
    BOTH("3");  // 双方共同承担

    private final String value;

    FeePayerEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
