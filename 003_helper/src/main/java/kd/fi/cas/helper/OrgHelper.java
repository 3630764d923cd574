/*
 * Finds an organization's base currency from its cashier initialization record. It gives null for
 * an empty organization id or when no record is loaded.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 组织相关信息
 */
public class OrgHelper {

    /**
     * 组织的本位币：出纳初始化设置的本位币，组织未做出纳初始化时返回 null
     */
    public static DynamicObject getBaseCurrency(Long orgId) {
        if (CasHelper.isEmpty(orgId)) {
            return null;
        }
        DynamicObject init = SystemStatusCtrolHelper.loadCashMgtInit(orgId);
        return init == null ? null : init.getDynamicObject("standardcurrency");
    }
}
