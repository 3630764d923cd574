/*
 * Adds an error to each payment bill flagged for cross-border payment whose transaction type
 * reference is empty; bills without the flag are never checked, even when the type is empty.
 */
package kd.fi.cas.validator.paymentbill;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 跨境付款交易类型校验：勾选跨境支付的付款单，交易类型必录
 */
public class PaymentCrossTranValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            if (dataEntity.getDataEntity().getBoolean("iscrosspay")
                    && dataEntity.getDataEntity().getDynamicObject("crosstrantype") == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("跨境支付时，交易类型必填。",
                        "PaymentCrossTranValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
