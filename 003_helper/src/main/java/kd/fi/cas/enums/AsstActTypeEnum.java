/*
 * Counterparty types, each mapped to the base-data entity key for that kind of party; OTHER
 * carries the plain key other.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 往来类型（收款人/付款人类型），值为对应的基础资料实体
 */
public enum AsstActTypeEnum {

    CUSTOMER("bd_customer"),
    SUPPLIER("bd_supplier"),
    EMPLOYEE("bos_user"),
    COMPANY("bos_org"),
    OTHER("other");

    private final String value;

    AsstActTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns a localized display name from the fi-cas-common resources. OTHER, and any constant
     * without its own case, falls to the default branch.
     */
    public String getName() {
        switch (this) {
            case CUSTOMER:
                return ResManager.loadKDString("客户", "AsstActTypeEnum_0", "fi-cas-common");
            case SUPPLIER:
                return ResManager.loadKDString("供应商", "AsstActTypeEnum_1", "fi-cas-common");
            case EMPLOYEE:
                return ResManager.loadKDString("员工", "AsstActTypeEnum_2", "fi-cas-common");
            case COMPANY:
                return ResManager.loadKDString("公司", "AsstActTypeEnum_3", "fi-cas-common");
            default:
                return ResManager.loadKDString("其他", "AsstActTypeEnum_4", "fi-cas-common");
        }
    }
}
