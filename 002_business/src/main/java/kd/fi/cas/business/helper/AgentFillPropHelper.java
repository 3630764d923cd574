/*
 * Fills the derived amount fields of an agent payment bill from its entry rows. Each row's amount
 * is decoded from its encrypted form when needed and converted to base currency, and the header
 * gets the sums and the row count. On a different-currency bill, each row is also converted
 * through the agreed rate into the dp currency and then to base, and the base-currency gap becomes
 * the loss amount. Otherwise the dp fields just mirror the pay currency.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.QuotationHelper;

/**
 * 代发单属性填充
 */
public class AgentFillPropHelper {

    /**
     * 按分录金额和汇率计算代发单的本位币金额、付款金额、笔数及币别差异估值金额
     *
     * @param agentPayBill 代发单
     */
    public static void calculateAmt(DynamicObject agentPayBill) {
        DynamicObject baseCurrency = agentPayBill.getDynamicObject("basecurrency");
        // With no base currency, rounding falls back to 10 decimal places; the dp currency below
        // uses the same fallback.
        int round = baseCurrency == null ? 10 : baseCurrency.getInt("amtprecision");
        BigDecimal exchangeRate = agentPayBill.getBigDecimal("exchangerate");
        String quotation = agentPayBill.getString("payquotation");
        boolean isEncryption = agentPayBill.getBoolean("isencryption");
        boolean isDiffCur = agentPayBill.getBoolean("isdiffcur");

        BigDecimal agreedRate = agentPayBill.getBigDecimal("agreedrate");
        String agreedQuotation = agentPayBill.getString("agreedquotation");
        BigDecimal dpExchangeRate = agentPayBill.getBigDecimal("dpexchangerate");
        String dpQuotation = agentPayBill.getString("dppayquotation");
        DynamicObject dpCurrency = agentPayBill.getDynamicObject("dpcurrency");
        int dpRound = dpCurrency == null ? 10 : dpCurrency.getInt("amtprecision");

        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal sumLocalAmt = BigDecimal.ZERO;
        BigDecimal sumDpAmt = BigDecimal.ZERO;
        BigDecimal sumDpLocalAmt = BigDecimal.ZERO;
        DynamicObjectCollection entry = agentPayBill.getDynamicObjectCollection("entry");
        for (DynamicObject row : entry) {
            BigDecimal amount = row.getBigDecimal("e_amount");
            String encryptAmount = row.getString("e_encryptamount");
            // Only an encrypted bill whose plain amount is null or zero and whose cipher text is
            // non-blank is decoded, so a non-zero plain amount wins over the cipher.
            if (isEncryption && (amount == null || amount.signum() == 0) && encryptAmount != null
                    && !encryptAmount.trim().isEmpty()) {
                amount = AgentPayBillHelper.decodeAmount(encryptAmount);
            }
            if (amount == null) {
                amount = BigDecimal.ZERO;
            }
            BigDecimal localAmt = QuotationHelper.callToCurrency(amount, exchangeRate, quotation, round);
            row.set("e_amount", amount);
            row.set("e_localamt", localAmt);
            // Both cipher fields are rewritten from the recalculated plain values, so they stay in
            // step with e_amount and e_localamt.
            if (isEncryption) {
                row.set("e_encryptamount", AgentPayBillHelper.encodeAmount(amount));
                row.set("e_encryptlocalamt", AgentPayBillHelper.encodeAmount(localAmt));
            }
            if (isDiffCur) {
                BigDecimal dpAmt = QuotationHelper.callToCurrency(amount, agreedRate, agreedQuotation, dpRound);
                // The dp base amount is rounded to base currency precision rather than dpRound.
                BigDecimal dpLocalAmt = QuotationHelper.callToCurrency(dpAmt, dpExchangeRate, dpQuotation, round);
                row.set("e_dpamt", dpAmt);
                row.set("e_dplocalamt", dpLocalAmt);
                sumDpAmt = sumDpAmt.add(dpAmt);
                sumDpLocalAmt = sumDpLocalAmt.add(dpLocalAmt);
            }
            sumAmt = sumAmt.add(amount);
            sumLocalAmt = sumLocalAmt.add(localAmt);
        }
        agentPayBill.set("payamount", sumAmt);
        agentPayBill.set("localamt", sumLocalAmt);
        // The count covers every entry row, including rows whose amount ended up zero.
        agentPayBill.set("count", entry.size());
        if (isDiffCur) {
            agentPayBill.set("dpamt", sumDpAmt);
            agentPayBill.set("dplocalamt", sumDpLocalAmt);
            // For example, a summed local amount of 700.00 and a summed dp local amount of 690.00
            // give a loss amount of 10.00.
            agentPayBill.set("lossamt", sumLocalAmt.subtract(sumDpLocalAmt));
        } else {
            agentPayBill.set("dpcurrency", agentPayBill.get("currency"));
            agentPayBill.set("dpexchangerate", exchangeRate);
            agentPayBill.set("dpamt", sumAmt);
            agentPayBill.set("dplocalamt", sumLocalAmt);
            agentPayBill.set("lossamt", BigDecimal.ZERO);
        }
    }
}
