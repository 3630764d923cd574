/*
 * Claim business types, with PAY as the only constant, storing pay. getName always returns the
 * localized text for paying, because it reads one fixed resource key.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 认领业务类型
 */
public enum BusinessTypeEnum {

    PAY("pay");

    private final String value;

    BusinessTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString("付款", "BusinessTypeEnum_0", "fi-cas-common");
    }
}
