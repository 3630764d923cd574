/*
 * Runs independent checks on each payment bill: organization, currency and payee type are
 * required, and a bill may not hold both a bank and a cash payer account. A non-zero header actual
 * amount is also compared with the sum of the entry actual amounts. Each failing check adds its
 * own message.
 */
package kd.fi.cas.validator.paymentbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款单保存校验：付款组织、付款币别、收款人类型必录，银行账户与现金账户不能同时录入，
 * 已录入的实付金额须等于分录实付金额合计
 */
public class PaymentSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            if (payBill.getDynamicObject("org") == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款组织不能为空。",
                        "PaymentSaveValidator_0", "fi-cas-opplugin"));
            }
            if (payBill.getDynamicObject("currency") == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款币别不能为空。",
                        "PaymentSaveValidator_1", "fi-cas-opplugin"));
            }
            if (EmptyUtil.isEmpty(payBill.getString("payeetype"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("收款人类型不能为空。",
                        "PaymentSaveValidator_2", "fi-cas-opplugin"));
            }
            if (payBill.getDynamicObject("payeracctbank") != null && payBill.getDynamicObject("payeracctcash") != null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("银行账号和现金账号不能同时存在",
                        "PaymentSaveValidator_5", "fi-cas-opplugin"));
            }
            BigDecimal actPayAmt = payBill.getBigDecimal("actpayamt");
            // A zero actual amount skips the sum check entirely, so a bill with a header of 0 and
            // rows of 30 and 70 still passes.
            if (actPayAmt.signum() == 0) {
                continue;
            }
            DynamicObjectCollection entry = payBill.getDynamicObjectCollection("entry");
            BigDecimal sumActAmt = BigDecimal.ZERO;
            for (DynamicObject row : entry) {
                // Rows are summed with exact BigDecimal addition, and compareTo below ignores
                // scale, so a sum of 100.00 matches a header of 100.
                sumActAmt = sumActAmt.add(row.getBigDecimal("e_actamt"));
            }
            // An empty entry is not compared here, so a header of 100 with no rows passes this
            // check.
            if (!entry.isEmpty() && actPayAmt.compareTo(sumActAmt) != 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("分录中实付金额总和与单据头付款金额不相等！",
                        "PaymentSaveValidator_6", "fi-cas-opplugin"));
            }
        }
    }
}
