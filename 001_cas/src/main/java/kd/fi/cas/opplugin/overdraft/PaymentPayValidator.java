/*
 * Rejects payment bills whose actual paid amount is zero or negative.
 */
package kd.fi.cas.opplugin.overdraft;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.errorcode.PaymentErrorCode;

/**
 * 付款单付款金额校验：实付金额须大于零
 */
public class PaymentPayValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The message is built once and shared by every failing bill.
        String message = new PaymentErrorCode().MINUS_CANNOT_COMMITBE().getMessage();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            // The comparison is true when actpayamt is at most zero, so a zero amount fails as
            // well as a negative one.
            if (BigDecimal.ZERO.compareTo(payBill.getBigDecimal("actpayamt")) >= 0) {
                this.addErrorMessage(dataEntity, message);
            }
        }
    }
}
