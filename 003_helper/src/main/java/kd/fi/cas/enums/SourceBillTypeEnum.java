/*
 * Lists the cashier bill entity keys that can be a source bill. getName turns an entity key into a
 * localized bill name, and BalanceAdjustHelper uses it to fill the bill type column of journal
 * rows.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 来源单据类型
 */
public enum SourceBillTypeEnum {

    PAYBILL("cas_paybill"),
    RECBILL("cas_recbill"),
    AGENTPAYBILL("cas_agentpaybill"),
    TRANSFERBILL("cas_transferbill"),
    EXCHANGEBILL("cas_exchangebill");

    private final String value;

    SourceBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 来源单据类型名称；不是出纳单据时返回空串
     */
    public static String getName(String value) {
        if (PAYBILL.value.equals(value)) {
            return ResManager.loadKDString("付款单", "SourceBillTypeEnum_0", "fi-cas-common");
        }
        if (RECBILL.value.equals(value)) {
            return ResManager.loadKDString("收款单", "SourceBillTypeEnum_1", "fi-cas-common");
        }
        if (AGENTPAYBILL.value.equals(value)) {
            return ResManager.loadKDString("代发单", "SourceBillTypeEnum_2", "fi-cas-common");
        }
        if (TRANSFERBILL.value.equals(value)) {
            return ResManager.loadKDString("转账单", "SourceBillTypeEnum_3", "fi-cas-common");
        }
        if (EXCHANGEBILL.value.equals(value)) {
            return ResManager.loadKDString("外币兑换单", "SourceBillTypeEnum_4", "fi-cas-common");
        }
        // Any other key, including null or gl_voucher, yields an empty string rather than null.
        // Callers can therefore store the result directly in a text column.
        return "";
    }
}
