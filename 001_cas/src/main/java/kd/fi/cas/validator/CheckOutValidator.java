/*
 * Decides whether each cashier checkout record may be closed. Each record goes through a fixed
 * chain of checks: org and period are present, the org has finished cashier initialization, the
 * record is not already closed, and the period is the org's current one. The first failing check
 * adds its message and skips the rest for that record, so one record gets at most one message.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

/**
 * 出纳结账校验：组织须已结束出纳初始化，结账记录未结账，且结账期间为组织的出纳当前期间
 */
public class CheckOutValidator extends AbstractValidator {

    /**
     * 结账状态：已结账
     */
    private static final int CHECKOUT_SUCCESS = 3;

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject checkOut = dataEntity.getDataEntity();
            DynamicObject org = checkOut.getDynamicObject("org");
            DynamicObject period = checkOut.getDynamicObject("period");
            if (org == null || period == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("结账组织和结账期间不能为空。",
                        "CheckOutValidator_0", "fi-cas-opplugin"));
                continue;
            }
            long orgId = org.getLong("id");
            // The init record is loaded per record, so several records for one org each trigger
            // their own load.
            DynamicObject init = SystemStatusCtrolHelper.loadCashMgtInit(orgId);
            if (init == null || !init.getBoolean("isfinishinit")) {
                this.addErrorMessage(dataEntity, SystemStatusCtrolHelper.getNotInitMsg(orgId));
                continue;
            }
            // The period name is read in the local language only for the messages that follow.
            String periodName = CasHelper.getLocalValue(period, "name");
            if (checkOut.getInt("checkoutstatus") == CHECKOUT_SUCCESS) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("期间%s已结账，不能重复结账。",
                        "CheckOutValidator_1", "fi-cas-opplugin"), periodName));
                continue;
            }
            DynamicObject currentPeriod = init.getDynamicObject("currentperiod");
            // When the current period is unset, the start period is used in its place.
            if (currentPeriod == null) {
                currentPeriod = init.getDynamicObject("startperiod");
            }
            // If both current and start period are unset, the period check is skipped and the
            // record passes. Periods are compared by primary key.
            if (currentPeriod != null && !currentPeriod.getPkValue().equals(period.getPkValue())) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("期间%s不是出纳当前期间，只能对当前期间结账。",
                        "CheckOutValidator_2", "fi-cas-opplugin"), periodName));
            }
        }
    }
}
