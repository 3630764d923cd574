/*
 * Fills in the derived amounts of a receipt bill and its "entry" rows, reading the bill currency,
 * the base currency, the quotation and the exchange rate. The organisation's "cs117" parameter
 * picks the direction. In one direction the receivable amount per row is the input, and the actual
 * amount, the fee share and the local amounts are worked out from it. In the other the actual
 * amount is the input and the receivable amount is rebuilt from it. Both paths write the bill
 * totals "actrecamt" and "localamt" and, when rows carry their own fees, the bill "fee".
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.enums.RecAmtTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemParameterHelper;

public class RecFillPropHelper {
    private static Log logger = LogFactory.getLog(RecFillPropHelper.class);

    /**
     * Writes the value only when CasHelper.isEmpty reports the current field value as empty, so
     * anything already filled in is kept.
     */
    public static void setValueIfAbsent(DynamicObject targetBill, String key, Object value) {
        if (CasHelper.isEmpty(targetBill.get(key))) {
            targetBill.set(key, value);
        }
    }

    /**
     * A null bill is ignored; otherwise every amount field is recomputed in place on the same
     * object.
     */
    public static void fillProp(DynamicObject recBill) {
        if (recBill != null) {
            calculateAmt(recBill); // 计算金额
        }
    }

    private static void calculateAmt(DynamicObject recBill) {
        Object org = recBill.getDynamicObject("org");
        if (org != null) {
            // The organisation's "cs117" setting is compared as a string with the RECEIVABLEAMT
            // enum value; any other setting falls through to the actual-amount path. Without an
            // org nothing is computed.
            int cs = SystemParameterHelper.getParameterInteger(((DynamicObject) org).getLong("id"), "cs117");
            if (RecAmtTypeEnum.RECEIVABLEAMT.getValue().equals(String.valueOf(cs))) {
                calculateAmtByRecamt(recBill);
            } else {
                calculateAmtByActamt(recBill);
            }
        }
    }

    /**
     * The receivable amount per row is the input here: actual amount = receivable − discount −
     * fee, and the local amounts come from QuotationHelper.callToCurrency with the bill rate and
     * quotation.
     */
    private static void calculateAmtByRecamt(DynamicObject recBill) {
        String quotation = recBill.getString("quotation");
        BigDecimal exchangeRate = recBill.getBigDecimal("exchangerate");
        BigDecimal fee = recBill.getBigDecimal("fee");
        DynamicObject currency = recBill.getDynamicObject("currency");
        // Without a bill currency or a base currency the precisions are unknown, so the bill is
        // left untouched.
        if (currency == null) {
            return;
        }
        DynamicObject basecurrency = recBill.getDynamicObject("basecurrency");
        if (basecurrency == null) {
            return;
        }
        // The default of 10 is always replaced, because basecurrency is known to be non-null at
        // this point.
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        DynamicObjectCollection entry = recBill.getDynamicObjectCollection("entry");
        // amount is the sum of the net (receivable − discount) amounts and is the denominator for
        // splitting the bill fee across rows.
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject row : entry) {
            BigDecimal subtract = row.getBigDecimal("e_receivableamt").subtract(row.getBigDecimal("e_discountamt"));
            amount = amount.add(subtract);
        }
        BigDecimal countFee = BigDecimal.ZERO;
        // If any row already has a fee, those row fees are kept and summed into the bill fee;
        // otherwise the bill fee is split across the rows.
        boolean feeTemp = false;
        for (DynamicObject rowInfo : entry) {
            BigDecimal e_fee = rowInfo.getBigDecimal("e_fee");
            if (CasHelper.isNotEmpty(e_fee)) {
                feeTemp = true;
                break;
            }
        }
        BigDecimal sumFee = BigDecimal.ZERO;
        BigDecimal sumLocalAmt = BigDecimal.ZERO;
        for (int i = 0; i < entry.size(); i++) {
            BigDecimal recAmount = entry.get(i).getBigDecimal("e_receivableamt");
            if (recAmount != null) {
            	//设置本币
                entry.get(i).set("e_receivablelocamt", QuotationHelper.callToCurrency(recAmount, exchangeRate, quotation, basecurrency.getInt("amtprecision")));
            }
            BigDecimal discountAmt = entry.get(i).getBigDecimal("e_discountamt");
            if (discountAmt != null) {
                entry.get(i).set("e_discountlocamt", QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation, basecurrency.getInt("amtprecision")));
            }
            // Pro-rata split: each row gets net × fee ÷ amount, truncated to the currency
            // precision. If amount is zero the row fee stays 0 and the actual amount equals the
            // net.
            if (recAmount != null && !feeTemp) {
                BigDecimal actAmt = recAmount.subtract(discountAmt); // 应收金额 - 折扣
                entry.get(i).set("e_fee", BigDecimal.ZERO); // 手续费
                if (amount.compareTo(BigDecimal.ZERO) != 0) {

                    // Example: bill fee 10, nets 100 and 200, amount 300, precision 2: the first
                    // row gets 1000/300 truncated to 3.33.
                    BigDecimal efee = actAmt.multiply(fee).divide(amount, currency.getInt("amtprecision"), RoundingMode.DOWN);
                    // The last row takes fee minus what is already assigned (10 − 3.33 = 6.67), so
                    // truncation never makes the row fees differ from the bill fee.
                    if (getLastRow(i, entry.getRowCount())) {
                        efee = fee.subtract(countFee);
                    }
                    countFee = countFee.add(efee);
                    entry.get(i).set("e_fee", efee);
                    actAmt = actAmt.subtract(efee); // 实收款 = 应收金额 - 折扣 - 手续费
                }
                sumAmt = sumAmt.add(actAmt);

                BigDecimal actLocalAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round); // 本币金额 = 实收款 * 汇率
                sumLocalAmt = sumLocalAmt.add(actLocalAmt); // 本币金额汇总
                entry.get(i).set("e_actamt", actAmt); // 写回实收款
                entry.get(i).set("e_localamt", actLocalAmt);// 写回本币金额
            }
            // Row fees were entered beforehand; here they are only subtracted and summed, not
            // recalculated.
            if (recAmount != null && feeTemp) {
                //对方金额 - 折扣 - 手续费 = 实收款;
            	BigDecimal actAmt = recAmount.subtract(discountAmt);
            	//手续费在外面填好了。
                BigDecimal e_fee = entry.get(i).getBigDecimal("e_fee");
                if (e_fee != null) {
                    sumFee = e_fee.add(sumFee);
                    actAmt = actAmt.subtract(e_fee);
                }
                sumAmt = sumAmt.add(actAmt);
                entry.get(i).set("e_actamt", actAmt);
                BigDecimal localAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                entry.get(i).set("e_localamt", localAmt);// 写回本币金额
                sumLocalAmt = sumLocalAmt.add(localAmt); // 本币金额汇总
            }
            // Unsettled and unlock amounts start out equal to the full receivable amount, not to
            // the actual amount.
            entry.get(i).set("e_unsettledamt", recAmount); // 未结算金额,默认=对方金额
            if (recAmount != null) {
                entry.get(i).set("e_unsettledlocalamt", QuotationHelper.callToCurrency(recAmount, exchangeRate, quotation, round));// 未结算本位币=对方金额 * 汇率
            }
            entry.get(i).set("e_unlockamt", recAmount); //解锁金额，默认=对方金额
        }
        recBill.set("actrecamt", sumAmt); // 实收总计
        recBill.set("localamt", sumLocalAmt); // 本币总计
        // The bill fee is overwritten only when the row fees are the source; in the split case the
        // bill fee was the input.
        if (feeTemp) {
            recBill.set("fee",sumFee);
        }
    }

    /**
     * The reverse direction: the actual amount per row is the input, and receivable = actual +
     * discount + fee. A missing rate counts as 1 and a missing fee as 0.
     */
    private static void calculateAmtByActamt(DynamicObject recBill) {
        String quotation = recBill.getString("quotation");
        BigDecimal exchangeRate = recBill.getBigDecimal("exchangerate");
        BigDecimal fee = recBill.getBigDecimal("fee");
        if (exchangeRate == null){
            exchangeRate = BigDecimal.ONE;
        }
        if (fee == null){
            fee = BigDecimal.ZERO;
        }
        DynamicObject currency = recBill.getDynamicObject("currency");
        if (currency == null) {
            return;
        }
        DynamicObject basecurrency = recBill.getDynamicObject("basecurrency");
        if (basecurrency == null) {
            return;
        }
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        BigDecimal sumFee = BigDecimal.ZERO;
        BigDecimal sumLocalAmt = BigDecimal.ZERO;
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        DynamicObjectCollection entry = recBill.getDynamicObjectCollection("entry");
        boolean feeTemp = false;
        for (DynamicObject rowInfo : entry) {
            BigDecimal e_fee = rowInfo.getBigDecimal("e_fee");
            if (CasHelper.isNotEmpty(e_fee)) {
                feeTemp = true;
                break;
            }
        }
        for (DynamicObject row : entry) {
            // Here the fee is split by the actual + discount share of each row, mirroring the net
            // share used in the receivable path.
            BigDecimal actAndDisc = row.getBigDecimal("e_actamt").add(row.getBigDecimal("e_discountamt"));
            amount = amount.add(actAndDisc);
        }
        BigDecimal countFee = BigDecimal.ZERO;
        for (int i = 0; i < entry.size(); i++) {
            BigDecimal actAmount = entry.get(i).getBigDecimal("e_actamt");
            if (actAmount != null) {
                BigDecimal localAmt = QuotationHelper.callToCurrency(actAmount, exchangeRate, quotation, round);
                entry.get(i).set("e_localamt", localAmt); //本币金额
                sumLocalAmt = sumLocalAmt.add(localAmt); //本币金额汇总
            }
            BigDecimal discountAmt = entry.get(i).getBigDecimal("e_discountamt");
            if (discountAmt != null) {
            	//设置折扣本币
                entry.get(i).set("e_discountlocamt", QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation, basecurrency.getInt("amtprecision")));
            }
            // Unsettled and unlock amounts start as the actual amount; both fee branches below
            // overwrite them with the rebuilt receivable amount.
            entry.get(i).set("e_unsettledamt", actAmount); // 未结算金额
            entry.get(i).set("e_unlockamt",actAmount); //解锁金额
            if (actAmount != null && !feeTemp) {
                BigDecimal actAmtAndDisc = actAmount.add(discountAmt);
                entry.get(i).set("e_fee",BigDecimal.ZERO);
                if (amount.compareTo(BigDecimal.ZERO) != 0){
                    // Same truncated pro-rata split with a last-row remainder; e.g. fee 10 over
                    // rows of 100 and 200 gives 3.33 and 6.67, which are added on top to form the
                    // receivable amounts.
                    BigDecimal efee = actAmtAndDisc.multiply(fee).divide(amount,currency.getInt("amtprecision"),RoundingMode.DOWN);
                    if (getLastRow(i,entry.getRowCount())){
                        efee = fee.subtract(countFee);
                    }
                    countFee = countFee.add(efee);
                    entry.get(i).set("e_fee", efee); // 手续费
                    actAmtAndDisc = actAmtAndDisc.add(efee); // 客户付款 = 实收款 + 折扣 + 手续费
                }
                BigDecimal actLocalAmt = QuotationHelper.callToCurrency(actAmtAndDisc,exchangeRate,quotation,basecurrency.getInt("amtprecision"));
                entry.get(i).set("e_receivableamt", actAmtAndDisc); // 应收金额 = 实收款 + 折扣 + 手续费
                entry.get(i).set("e_receivablelocamt",actLocalAmt); // 应收本币金额 = 应收金额 * 汇率
                entry.get(i).set("e_unsettledamt", actAmtAndDisc); // 未结算金额
                entry.get(i).set("e_unsettledlocalamt", actLocalAmt);
                entry.get(i).set("e_unlockamt",actAmtAndDisc); //解锁金额
            }
            if (actAmount != null && feeTemp){
                BigDecimal actAmtAndDisc = actAmount.add(discountAmt);
                BigDecimal e_fee = entry.get(i).getBigDecimal("e_fee");
                if (e_fee != null){
                    sumFee = e_fee.add(sumFee);
                    actAmtAndDisc = actAmtAndDisc.add(e_fee);
                }
                entry.get(i).set("e_receivableamt", actAmtAndDisc); // 应收金额 = 实收款 + 折扣 + 手续费
                entry.get(i).set("e_receivablelocamt",QuotationHelper.callToCurrency( actAmtAndDisc,exchangeRate,quotation,round)); // 应收本币金额 = 应收金额 * 汇率
                entry.get(i).set("e_unsettledamt", actAmtAndDisc); // 未结算金额
                if (actAmtAndDisc != null){
                    entry.get(i).set("e_unsettledlocalamt",QuotationHelper.callToCurrency( actAmtAndDisc,exchangeRate,quotation,round));
                }
                entry.get(i).set("e_unlockamt",actAmtAndDisc); //解锁金额
            }
            if (actAmount != null) {
                // The total "actrecamt" sums the input actual amounts, which the fee handling
                // never changes.
                sumAmt = sumAmt.add(actAmount); // 实收款汇总
            }
        }
        recBill.set("actrecamt", sumAmt); // 实收总计
        recBill.set("localamt", sumLocalAmt); // 本币总计
        if (feeTemp){
            recBill.set("fee",sumFee);
        }
    }

    /**
     * True for the last index (entryRowCount − 1) and for any index past it; used to give the
     * final row the fee remainder.
     */
    public static Boolean getLastRow(int row, int entryRowCount) {
        if (row < entryRowCount - 1) {
            return Boolean.FALSE;
        } else {
            return Boolean.TRUE;
        }
    }

   
}
