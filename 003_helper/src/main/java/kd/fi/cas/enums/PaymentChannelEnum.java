/*
 * Lists the payment channels by their stored strings. getName turns a stored string into a
 * localized channel name.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 支付渠道
 */
public enum PaymentChannelEnum {

    BEI("bei"),
    ONLINEBANK("onlinebank"),
    COUNTER("counter");

    private final String value;

    PaymentChannelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 支付渠道名称；未知的渠道返回其值
     */
    public static String getName(String value) {
        if (BEI.value.equals(value)) {
            return ResManager.loadKDString("银企互联", "PaymentChannelEnum_0", "fi-cas-common");
        }
        if (ONLINEBANK.value.equals(value)) {
            return ResManager.loadKDString("网上银行", "PaymentChannelEnum_1", "fi-cas-common");
        }
        if (COUNTER.value.equals(value)) {
            return ResManager.loadKDString("柜台", "PaymentChannelEnum_2", "fi-cas-common");
        }
        // An unknown value falls through unchanged. Because each test calls equals on the
        // constant's value, a null input does not throw and simply returns null.
        return value;
    }
}
