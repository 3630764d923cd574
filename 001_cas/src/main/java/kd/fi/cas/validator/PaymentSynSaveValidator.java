/*
 * For payment bills of the same-name transfer bill type, requires a payee account and rejects a
 * payee account that is the payer account itself. The payee account can be given as a payee bank
 * account record or as a typed payee bank number. Other bill types, and bills with no bill type,
 * are skipped.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.util.EmptyUtil;

/**
 * 同名转账付款单校验：单据类型为同名转账时，收款账户必录，且不能与付款账户相同
 */
public class PaymentSynSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            DynamicObject billType = payBill.getDynamicObject("billtype");
            // The bill type is matched by id against a fixed constant.
            if (billType == null || BillTypeConstants.PAYBILL_SYN.longValue() != billType.getLong("id")) {
                continue;
            }
            long payeeAcctBankId = payBill.getLong("payeeacctbank");
            // Either source of the payee account is enough. If both are missing, the bill gets
            // this error and skips the same-account check.
            if (payeeAcctBankId == 0L && EmptyUtil.isEmpty(payBill.getString("payeebanknum"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("同名转账的付款单，收款账户不能为空。",
                        "PaymentSynSaveValidator_0", "fi-cas-opplugin"));
                continue;
            }
            DynamicObject payerAcctBank = payBill.getDynamicObject("payeracctbank");
            // Accounts are compared only by record id, so a payee given only as a typed bank
            // number is never compared with the payer account.
            if (payerAcctBank != null && payeeAcctBankId != 0L && payerAcctBank.getLong("id") == payeeAcctBankId) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("同名转账的付款单，收款账户不能与付款账户相同。",
                        "PaymentSynSaveValidator_1", "fi-cas-opplugin"));
            }
        }
    }
}
