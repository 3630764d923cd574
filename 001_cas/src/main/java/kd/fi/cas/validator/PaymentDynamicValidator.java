/*
 * Requires each bill to have a payment type, and requires that type to have its business type
 * filled in. A bill missing the payment type gets only the first error.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.util.EmptyUtil;

/**
 * 收付款单类型校验（付款单、代发单）：付款类型必录，且付款类型须已维护业务类型
 */
public class PaymentDynamicValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // The business type is read from the referenced payment type record, not from the bill
            // itself.
            DynamicObject paymentType = bill.getDynamicObject("paymenttype");
            if (paymentType == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款类型不能为空。",
                        "PaymentDynamicValidator_0", "fi-cas-opplugin"));
            } else if (EmptyUtil.isEmpty(paymentType.getString("biztype"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款类型的业务类型为空，请先维护付款类型的业务类型。",
                        "PaymentDynamicValidator_1", "fi-cas-opplugin"));
            }
        }
    }
}
