/*
 * Walks the entry rows of each payment bill and adds one error the first time a row whose payment
 * type takes part in settlement has no settlement organization.
 */
package kd.fi.cas.validator.paymentbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.errorcode.PaymentErrorCode;

/**
 * 付款类型结算校验：参与结算的付款类型的付款单，分录结算组织不能为空
 */
public class PaymentTypeValidator extends AbstractValidator {

    @Override
    public void validate() {
        PaymentErrorCode errorCode = new PaymentErrorCode();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            DynamicObject paymentType = payBill.getDynamicObject("paymenttype");
            DynamicObjectCollection entry = payBill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                DynamicObject rowPaymentType = row.getDynamicObject("e_paymenttype");
                // A row's own payment type overrides the header one; when the row has none, the
                // header type decides, and a row with neither is not checked.
                DynamicObject type = rowPaymentType != null ? rowPaymentType : paymentType;
                if (type != null && type.getBoolean("ispartpayment") && row.getDynamicObject("e_settleorg") == null) {
                    this.addErrorMessage(dataEntity, errorCode.PAYEE_NOTNULL_SETTLEORG().getMessage());
                    // Stopping after the first hit keeps it to one message per bill, however many
                    // rows lack the organization.
                    break;
                }
            }
        }
    }
}
