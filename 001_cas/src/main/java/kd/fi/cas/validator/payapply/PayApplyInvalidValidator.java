/*
 * Adds a single error to every payment application whose invalidflag is set. No other field is
 * checked, and entities that are not voided pass without any message.
 */
package kd.fi.cas.validator.payapply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 校验付款申请单是否已作废
 */
public class PayApplyInvalidValidator extends AbstractValidator {
    @Override
    public void validate() {
        for(ExtendedDataEntity dataEntity : this.dataEntities){
            DynamicObject tPayApply = dataEntity.getDataEntity();

            boolean invalidFlag = tPayApply.getBoolean("invalidflag");
            if (invalidFlag) {
                //表示已经作废
                this.addErrorMessage(dataEntity, ResManager.loadKDString("已经作废，不支持进行业务处理。","PayApplyInvalidValidator_0","fi-cas-opplugin"));
            }
        }
    }
}
