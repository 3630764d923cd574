/*
 * Blocks bills whose org has not finished cashier initialization. A first pass gathers the
 * distinct org ids, and one batch call returns an init flag per org. A second pass then flags
 * bills of orgs whose flag is not true. Bills without an org pass.
 */
package kd.fi.cas.validator;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

/**
 * 组织收付款初始化校验：单据所属组织（单据上现金账户、银行账户的使用组织）须已结束出纳初始化
 */
public class OrgFinishinitValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> orgIds = new HashSet<>(this.dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject org = dataEntity.getDataEntity().getDynamicObject("org");
            if (org != null) {
                orgIds.add(org.getLong("id"));
            }
        }
        if (orgIds.isEmpty()) {
            return;
        }
        Map<Long, Boolean> initEnableMap = SystemStatusCtrolHelper.isInitEnable(orgIds);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject org = dataEntity.getDataEntity().getDynamicObject("org");
            if (org == null) {
                continue;
            }
            // An org missing from the result map is treated like one not yet initialized.
            if (!Boolean.TRUE.equals(initEnableMap.get(org.getLong("id")))) {
                String orgName = CasHelper.getLocalValue(org, "name");
                // The message names the org when its local name is non-empty and falls back to its
                // id otherwise.
                this.addErrorMessage(dataEntity, CasHelper.isEmpty(orgName)
                        ? SystemStatusCtrolHelper.getNotInitMsg(org.getLong("id"))
                        : SystemStatusCtrolHelper.getNotInitMsg(orgName));
            }
        }
    }
}
