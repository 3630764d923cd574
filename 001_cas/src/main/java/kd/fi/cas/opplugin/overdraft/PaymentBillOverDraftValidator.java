/*
 * Checks that the payer bank account can cover each bill when the org's overdraftcontrol parameter
 * is on. Bills are keyed by payer account and pay currency. The first bill for a key fetches the
 * journal balance as of now; later bills in the batch reuse the running balance kept in a map. A
 * bill that fits reduces that balance. A bill that does not fit gets an error and leaves the
 * balance unchanged. Bills with no org, payer account or currency, or whose org has the control
 * off, are skipped.
 */
package kd.fi.cas.opplugin.overdraft;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.service.BalanceCountService;
import kd.fi.cas.helper.SystemParameterHelper;

/**
 * 付款单透支校验：组织开启透支控制参数时，付款银行账户的日记账余额须足够支付本次付款（同一账户币别按本批单据累计）
 */
public class PaymentBillOverDraftValidator extends AbstractValidator {

    /**
     * 出纳参数：付款账户透支控制
     */
    public static final String PARAM_OVERDRAFT_CONTROL = "overdraftcontrol";

    /**
     * Amount field read when the bill pays in its own currency; cross-currency bills always use
     * dpamt.
     */
    private final String payAmountField;

    /**
     * Resource key of the insufficient-balance message, letting subclasses have their own text.
     */
    private final String messageKey;

    /**
     * Payment bills read their same-currency amount from actpayamt.
     */
    public PaymentBillOverDraftValidator() {
        this("actpayamt", "PaymentBillOverDraftValidator_0");
    }

    /**
     * @param payAmountField 同币别付款时的付款金额字段
     * @param messageKey     余额不足提示的资源编码
     */
    protected PaymentBillOverDraftValidator(String payAmountField, String messageKey) {
        this.payAmountField = payAmountField;
        this.messageKey = messageKey;
    }

    @Override
    public void validate() {
        BalanceCountService balanceCountService = new BalanceCountService();
        // Running balance per account and currency key, so the batch is checked as a whole rather
        // than each bill against the full balance.
        Map<String, BigDecimal> balanceMap = new HashMap<>(this.dataEntities.length);
        // One timestamp for the whole batch, so every balance lookup uses the same date.
        Date today = new Date();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            DynamicObject org = payBill.getDynamicObject("org");
            DynamicObject payerAcctBank = payBill.getDynamicObject("payeracctbank");
            boolean isDiffCur = payBill.getBoolean("isdiffcur");
            // For a cross-currency payment the money leaves in the dpcurrency currency, so both
            // the key and the amount use the dp fields.
            DynamicObject payCurrency = isDiffCur ? payBill.getDynamicObject("dpcurrency") : payBill.getDynamicObject("currency");
            // Skipped bills neither read nor change the running balance.
            if (org == null || payerAcctBank == null || payCurrency == null
                    || !SystemParameterHelper.getParameterBoolean(org.getLong("id"), PARAM_OVERDRAFT_CONTROL)) {
                continue;
            }
            BigDecimal payAmount = isDiffCur ? payBill.getBigDecimal("dpamt") : payBill.getBigDecimal(payAmountField);
            // Example: account 10 paying in currency 1 gives key "10_1"; a bill on the same
            // account in currency 2 keeps a separate balance.
            String key = payerAcctBank.getLong("id") + "_" + payCurrency.getLong("id");
            BigDecimal balance = balanceMap.get(key);
            // Only the first bill for a key queries the journal balance; later ones use what
            // earlier bills left.
            if (balance == null) {
                balance = balanceCountService.getJournalBalanceByAccount(payerAcctBank.getLong("id"),
                        payCurrency.getLong("id"), today);
            }
            // Example: balance 100 and two bills of 60 and 50 on one key: the first leaves 40 in
            // the map, the second fails because 40 is below 50.
            if (balance.compareTo(payAmount) < 0) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("付款账户%1$s余额%2$s不足以支付%3$s，不允许透支。",
                        messageKey, "fi-cas-opplugin"), payerAcctBank.getString("number"),
                        balance.stripTrailingZeros().toPlainString(), payAmount.stripTrailingZeros().toPlainString()));
                // A rejected bill does not reduce the balance, so later bills on the key are still
                // checked against the amount left by accepted ones.
                balanceMap.put(key, balance);
            } else {
                // An exact match is allowed and leaves zero for the key.
                balanceMap.put(key, balance.subtract(payAmount));
            }
        }
    }
}
