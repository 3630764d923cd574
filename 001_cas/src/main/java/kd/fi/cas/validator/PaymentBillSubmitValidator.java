/*
 * Checks payment bills at submit. A first pass gathers the payer bank and cash account ids, so the
 * supported currencies of each account type come from one call per type. The second pass runs
 * every check on each bill without stopping at the first failure. One bill can therefore collect
 * several messages: payee, payer bank account, currency, and one per negative entry row.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款单提交检查：收款人、付款银行账户必录，付款账户须支持付款币别，分录实付金额不能为负数
 */
public class PaymentBillSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        PaymentErrorCode errorCode = new PaymentErrorCode();
        List<Long> bankAcctIds = new ArrayList<>(this.dataEntities.length);
        List<Long> cashAcctIds = new ArrayList<>(this.dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            DynamicObject payerAcctBank = payBill.getDynamicObject("payeracctbank");
            if (payerAcctBank != null) {
                bankAcctIds.add(payerAcctBank.getLong("id"));
            }
            DynamicObject payerAcctCash = payBill.getDynamicObject("payeracctcash");
            if (payerAcctCash != null) {
                cashAcctIds.add(payerAcctCash.getLong("id"));
            }
        }
        // The call is skipped for an empty id list, leaving an empty map, so currency lookups
        // simply find nothing.
        Map<Object, List<Long>> bankCurrencyMap = bankAcctIds.isEmpty() ? new HashMap<>()
                : AccountBankHelper.getBatchCurrencyPks("bd_accountbanks", bankAcctIds);
        Map<Object, List<Long>> cashCurrencyMap = cashAcctIds.isEmpty() ? new HashMap<>()
                : AccountBankHelper.getBatchCurrencyPks("cas_accountcash", cashAcctIds);

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            // 收款人
            if (payBill.getLong("payee") == 0L && EmptyUtil.isEmpty(payBill.getString("payeename"))) {
                this.addErrorMessage(dataEntity, errorCode.PAYEE_NOTNULL_COUNTER().getMessage());
            }
            // 非现金、非票据结算且非委托付款时，付款银行账户必录
            DynamicObject settleType = payBill.getDynamicObject("settletype");
            DynamicObject payerAcctBank = payBill.getDynamicObject("payeracctbank");
            DynamicObject payerAcctCash = payBill.getDynamicObject("payeracctcash");
            // Without a settlement type the bank account is not required. Cash or draft
            // settlement, or a set entrusted org, also lifts the need.
            boolean needBankAcct = settleType != null && !BaseDataHelper.isSettleTypeCash(settleType)
                    && !BaseDataHelper.isSettleTypeDraft(settleType) && payBill.getDynamicObject("entrustorg") == null;
            if (needBankAcct && payerAcctBank == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款银行账户不能为空。",
                        "PaymentBillSubmitValidator_0", "fi-cas-opplugin"));
            }
            // 付款账户须支持付款币别（币别差异时为结算币别）
            DynamicObject payCurrency = payBill.getBoolean("isdiffcur") ? payBill.getDynamicObject("dpcurrency")
                    : payBill.getDynamicObject("currency");
            // When differing currencies are flagged, the settlement currency is checked instead of
            // the bill currency. The bank account wins over the cash account when both are set.
            List<Long> supportedCurrencies = null;
            if (payerAcctBank != null) {
                supportedCurrencies = bankCurrencyMap.get(payerAcctBank.getPkValue());
            } else if (payerAcctCash != null) {
                supportedCurrencies = cashCurrencyMap.get(payerAcctCash.getPkValue());
            }
            // No currency, or an account without a currency list, skips the check. Otherwise the
            // currency id must appear in the account's list.
            if (payCurrency != null && supportedCurrencies != null
                    && !supportedCurrencies.contains(payCurrency.getLong("id"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款账户不支持当前币别，请重新选择。",
                        "PaymentBillSubmitValidator_1", "fi-cas-opplugin"));
            }
            // 分录实付金额
            DynamicObjectCollection entry = payBill.getDynamicObjectCollection("entry");
            for (int i = 0; i < entry.size(); i++) {
                // compareTo above 0 means zero is greater than the amount, so only strictly
                // negative amounts fail and zero passes. The row number is the index plus one, so
                // a negative amount in the first entry reports row 1.
                if (BigDecimal.ZERO.compareTo(entry.get(i).getBigDecimal("e_actamt")) > 0) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%s行-实付金额不能为负数！",
                            "PaymentBillSubmitValidator_2", "fi-cas-opplugin"), i + 1));
                }
            }
        }
    }
}
