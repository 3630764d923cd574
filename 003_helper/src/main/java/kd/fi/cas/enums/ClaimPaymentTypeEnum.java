/*
 * Maps each claim payer type to the base data entity key for customers or suppliers, which
 * getValue returns.
 */
package kd.fi.cas.enums;

/**
 * 认领付款方类型
 */
public enum ClaimPaymentTypeEnum {

    CUSTOMER("bd_customer"),  // 客户
    SUPPLIER("bd_supplier");  // 供应商

    private final String value;

    ClaimPaymentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
