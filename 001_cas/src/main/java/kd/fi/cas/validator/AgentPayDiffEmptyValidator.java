/*
 * When cross-currency payment is on, requires a settlement currency and positive agreed and
 * settlement exchange rates. Bills without cross-currency payment are skipped. Each missing value
 * adds its own error, so one bill can get up to three messages.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 代发单币别差异校验：启用币别差异支付时，结算币别、约定汇率、结算币别汇率必录
 */
public class AgentPayDiffEmptyValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject agentPayBill = dataEntity.getDataEntity();
            // The other checks apply only when isdiffcur is true.
            if (!agentPayBill.getBoolean("isdiffcur")) {
                continue;
            }
            if (agentPayBill.getDynamicObject("dpcurrency") == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("币别差异支付时，结算币别不能为空。",
                        "AgentPayDiffEmptyValidator_0", "fi-cas-opplugin"));
            }
            // The test is true for zero or negative values, so a rate of 0 fails like an absent
            // one.
            if (BigDecimal.ZERO.compareTo(agentPayBill.getBigDecimal("agreedrate")) >= 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("币别差异支付时，约定汇率不能为空或0。",
                        "AgentPayDiffEmptyValidator_1", "fi-cas-opplugin"));
            }
            // Same rule as the agreed rate: the settlement exchange rate must be greater than
            // zero.
            if (BigDecimal.ZERO.compareTo(agentPayBill.getBigDecimal("dpexchangerate")) >= 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("币别差异支付时，结算币别汇率不能为空或0。",
                        "AgentPayDiffEmptyValidator_2", "fi-cas-opplugin"));
            }
        }
    }
}
