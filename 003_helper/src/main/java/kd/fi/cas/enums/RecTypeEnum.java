/*
 * Holds the receipt bill business type code "110" for sales receipts.
 */
package kd.fi.cas.enums;

/**
 * 收款单业务类型
 */
public enum RecTypeEnum {

    SalesRec("110");  // 销售收款

    private final String value;

    RecTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
