/*
 * Gives the business type codes for settlement center collection and funds transfer up, read
 * through getValue.
 */
package kd.fi.cas.enums;

/**
 * 收付款类型业务类型
 */
public enum PayAndRecBizTypeEnum {

    SETTLCENTER_COLLECT("205"),  // 结算中心归集
    FUNDS_UP("206");             // 资金上划

    private final String value;

    PayAndRecBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
