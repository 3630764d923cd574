/*
 * Gives codes "0" to "3" for how a cross-border payee is reached: bank account, FPS account, phone
 * number or email.
 */
package kd.fi.cas.enums;

/**
 * 收款方式（跨境支付）
 */
public enum ProceedsTypeEnum {

    ZERO("0"),   // 银行账号
    ONE("1"),    // FPS账号
    TWO("2"),    // 手机号码
    three("3");  // 电子邮箱

    private final String value;

    ProceedsTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
