/*
 * On submit, matches each payment bill's payer accounts to its settlement type. A cash type needs
 * a cash account and no bank account, while any other type must have no cash account. Bills with
 * no settlement type are skipped.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.BaseDataHelper;

/**
 * 付款单提交时现金付款校验：结算方式为现金时须录入现金账户且不能录入银行账户，非现金时不能录入现金账户
 */
public class PaymentCashSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            DynamicObject settleType = payBill.getDynamicObject("settletype");
            // Without a settlement type there is nothing to match the accounts against, so nothing
            // is checked.
            if (settleType == null) {
                continue;
            }
            DynamicObject payerAcctCash = payBill.getDynamicObject("payeracctcash");
            DynamicObject payerAcctBank = payBill.getDynamicObject("payeracctbank");
            // Both cash-type checks can fail at once. For example, a bill with a bank account
            // filled in and no cash account gets two errors.
            if (BaseDataHelper.isSettleTypeCash(settleType)) {
                if (payerAcctCash == null) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("结算方式类型是现金，现金账户不能为空。",
                            "PaymentCashSubmitValidator_0", "fi-cas-opplugin"));
                }
                if (payerAcctBank != null) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("结算方式类型是现金，银行账户应该为空。",
                            "PaymentCashSubmitValidator_1", "fi-cas-opplugin"));
                }
            } else if (payerAcctCash != null) {
                // For non-cash types only the cash account is checked, and the bank account is
                // left as entered.
                this.addErrorMessage(dataEntity, ResManager.loadKDString("结算方式类型不是现金，现金账户应该为空。",
                        "PaymentCashSubmitValidator_2", "fi-cas-opplugin"));
            }
        }
    }
}
