/*
 * Holds the code "1", meaning the receipt amount is based on the receivable amount.
 */
package kd.fi.cas.enums;

/**
 * 收款金额计算依据
 */
public enum RecAmtTypeEnum {

    RECEIVABLEAMT("1");  // 按应收金额

    private final String value;

    RecAmtTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
