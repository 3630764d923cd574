/*
 * Checks the main account of payment bills whose settlement type carries the linkage-payment flag.
 * Such a bill must name a main account, and that account must differ from the payer bank account.
 * Other bills pass untouched.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 主子账户校验：结算方式为联动支付时，主账户必录，且主账户不能与付款账户（子账户）相同
 */
public class MainTransferValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            DynamicObject settleType = payBill.getDynamicObject("settletype");
            // A missing settlement type counts as not linkage payment.
            if (settleType == null || !settleType.getBoolean("is_linkage_payment")) {
                continue;
            }
            DynamicObject parentAcct = payBill.getDynamicObject("parentacct");
            if (parentAcct == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("结算方式为联动支付时，主账户不能为空。",
                        "MainTransferValidator_0", "fi-cas-opplugin"));
                continue;
            }
            DynamicObject payerAcctBank = payBill.getDynamicObject("payeracctbank");
            // Accounts are compared by primary key. With no payer bank account set, the bill
            // passes.
            if (payerAcctBank != null && parentAcct.getPkValue().equals(payerAcctBank.getPkValue())) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("联动支付的主账户不能与付款账户相同。",
                        "MainTransferValidator_1", "fi-cas-opplugin"));
            }
        }
    }
}
