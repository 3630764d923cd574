/*
 * Maps the claim's core bill type to its entity key, which getValue returns.
 */
package kd.fi.cas.enums;

/**
 * 认领单核心单据类型
 */
public enum ClaimCoreBillTypeEnum {

    PAYBILL("cas_paybill");  // 付款单

    private final String value;

    ClaimCoreBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
