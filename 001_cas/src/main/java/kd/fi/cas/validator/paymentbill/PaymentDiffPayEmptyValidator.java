/*
 * Checks each payment bill in two independent parts. An empty detail entry is allowed only when
 * the actual payment amount is zero. For bills flagged for currency-difference payment, the
 * settlement currency must also be set and the agreed rate must be positive.
 */
package kd.fi.cas.validator.paymentbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 付款单明细及币别差异校验：付款金额与累计支付金额（分录合计）相等时才允许付款明细为空；
 * 启用币别差异支付时，结算币别、约定汇率必录
 */
public class PaymentDiffPayEmptyValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            DynamicObjectCollection entry = payBill.getDynamicObjectCollection("entry");
            // With no entry rows, an actual amount of 100 or -100 adds the error; only an amount
            // of 0 passes.
            if (entry.isEmpty() && payBill.getBigDecimal("actpayamt").signum() != 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款金额与累计支付金额不相等，付款明细不能为空。",
                        "PaymentDiffPayEmptyValidator_0", "fi-cas-opplugin"));
            }
            if (!payBill.getBoolean("isdiffcur")) {
                continue;
            }
            if (payBill.getDynamicObject("dpcurrency") == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("币别差异支付时，结算币别不能为空。",
                        "PaymentDiffPayEmptyValidator_1", "fi-cas-opplugin"));
            }
            // ZERO.compareTo(rate) >= 0 holds for 0 and for any negative rate, so 0 and -1.5 both
            // fail while 0.0001 passes.
            if (BigDecimal.ZERO.compareTo(payBill.getBigDecimal("agreedrate")) >= 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("币别差异支付时，约定汇率不能为空或0。",
                        "PaymentDiffPayEmptyValidator_2", "fi-cas-opplugin"));
            }
        }
    }
}
