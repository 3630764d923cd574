/*
 * Decides whether a payment bill is a linkage payment from its inner account and payer bank
 * account.
 */
package kd.fi.cas.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.helper.PayBillCrossHelper;

/**
 * 联动支付：付款单从银行账户付款，同时扣减其关联的结算中心内部账户
 */
public class LinkagePaymentHelper {

    /**
     * 付款单是否为联动支付：有内部账户，付款账户为银行账户（不是开在结算中心的账户）
     */
    public static boolean isLinkagePayment(DynamicObject payBill) {
        DynamicObject innerAccount = payBill.getDynamicObject("inneraccount");
        DynamicObject payerAcctBank = payBill.getDynamicObject("payeracctbank");
        // If either account is missing, the bill is not a linkage payment and the
        // settlement-center check is never made.
        if (innerAccount == null || payerAcctBank == null) {
            return false;
        }
        return !PayBillCrossHelper.isIfmBankAcc(payerAcctBank);
    }
}
