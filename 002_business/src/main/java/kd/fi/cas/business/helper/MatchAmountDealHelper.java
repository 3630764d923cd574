/*
 * Updates the matched amount, unmatched amount and match status on business bills after they are
 * matched with transaction details. Each update goes through AutoMatchHelper: getMatchAmount
 * builds a result map from the new amount and the current values, and initMatchAmount writes it
 * into the named amount, flag and message fields. Which fields are touched depends on the bill
 * type and on whether matching is at header or entry level. The exchange bill path also recomputes
 * base-currency amounts.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cas.helper.QuotationHelper;

/**
 * 业务单据与交易明细匹配后更新单据的已匹配金额、未匹配金额和匹配状态
 */
public class MatchAmountDealHelper {

    /**
     * 表头和分录都记录匹配金额的业务单据（代发单）
     */
    public static final List<String> A_BUSINESS_TYPE = Collections.unmodifiableList(Arrays.asList("cas_agentpaybill"));

    private static final String ENTRY = "entry";

    /**
     * 更新匹配金额
     *
     * @param target 表头匹配时为单据，分录匹配时为分录行
     * @param bill 单据
     * @param amount 本次匹配金额
     * @param level entry-分录，其他-表头
     */
    public static void dealWithMatchProperty(DynamicObject target, DynamicObject bill, BigDecimal amount, String level) {
        // Entry-level matching updates the row first and then rebuilds the header totals from all
        // rows, so after the call the header reflects the rows.
        if (ENTRY.equals(level)) {
            matchEntry(target, amount);
            refreshHeadByEntry(bill);
        } else {
            Map<String, Object> result = AutoMatchHelper.getMatchAmount(amount, target.getBigDecimal("matchamount"),
                    target.getBigDecimal("unmatchamount"));
            AutoMatchHelper.initMatchAmount(target, result, "matchamount", "unmatchamount", "matchflag", "matcherrmsg");
        }
    }

    /**
     * 一条交易明细匹配一张单据（多行）时更新单据的匹配信息
     *
     * @param bill 业务单据
     * @param kind 匹配方向：收付款单为 rec、pay，外币兑换单为 buy、sell、fee
     * @param amount 本次匹配金额
     * @param bizType 业务单据标识
     */
    public static void matchManyToOne(DynamicObject bill, String kind, BigDecimal amount, String bizType) {
        if ("cas_paybill".equals(bizType) || "cas_recbill".equals(bizType)) {
            // Field names take the kind as a suffix: kind pay reads matchamountpay and
            // unmatchamountpay and passes the rec fields as the other side. Any kind other than
            // pay treats pay as the other side.
            String other = "pay".equals(kind) ? "rec" : "pay";
            Map<String, Object> result = AutoMatchHelper.getMatchAmount(amount, bill.getBigDecimal("matchamount" + kind),
                    bill.getBigDecimal("unmatchamount" + kind), bill.getBoolean("relateotherflow"),
                    bill.getBigDecimal("matchamount" + other), bill.getBigDecimal("unmatchamount" + other));
            AutoMatchHelper.initMatchAmount(bill, result, "matchamount" + kind, "unmatchamount" + kind, "matchflag",
                    "matchflagmsg");
        } else if ("cas_exchangebill".equals(bizType)) {
            // Exchange bills take the kind as a prefix, so buy gives buymatchamount,
            // buyunmatchamount, buymatchflag and buymatchflagmsg. Base amounts are recomputed
            // afterwards.
            Map<String, Object> result = AutoMatchHelper.getMatchAmount(amount, bill.getBigDecimal(kind + "matchamount"),
                    bill.getBigDecimal(kind + "unmatchamount"));
            AutoMatchHelper.initMatchAmount(bill, result, kind + "matchamount", kind + "unmatchamount",
                    kind + "matchflag", kind + "matchflagmsg");
            updataExchangeBill(bill);
        } else if (A_BUSINESS_TYPE.contains(bizType)) {
            // 表头匹配金额按分录顺序分摊到分录的未匹配金额
            BigDecimal remain = amount == null ? BigDecimal.ZERO : amount;
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRY);
            for (int i = 0; i < entries.size() && remain.signum() != 0; i++) {
                DynamicObject entry = entries.get(i);
                BigDecimal unMatch = entry.getBigDecimal("entryunmatchamount");
                // A row takes its full unmatched amount unless that covers the remainder, and the
                // last row takes whatever is left. For example, 300 over rows with 100, 250 and 50
                // open gives 100 then 200, and the loop stops with the third row untouched.
                BigDecimal part = i == entries.size() - 1 || unMatch.abs().compareTo(remain.abs()) >= 0 ? remain : unMatch;
                // A non-last row with nothing open is skipped unchanged.
                if (part.signum() == 0) {
                    continue;
                }
                matchEntry(entry, part);
                remain = remain.subtract(part);
            }
        }
    }

    /**
     * 按汇率重新计算外币兑换单的买入、卖出、手续费本位币金额和兑换损益
     */
    public static void updataExchangeBill(DynamicObject exchangeBill) {
        DynamicObject baseCurrency = exchangeBill.getDynamicObject("basecurrency");
        // With no base currency, rounding falls back to 10 decimal places.
        int round = baseCurrency == null ? 10 : baseCurrency.getInt("amtprecision");
        BigDecimal buyingLocalAmount = QuotationHelper.callToCurrency(exchangeBill.getBigDecimal("buyamount"),
                exchangeBill.getBigDecimal("buyingexchangerate"), exchangeBill.getString("quotation"), round);
        BigDecimal sellingLocalAmount = QuotationHelper.callToCurrency(exchangeBill.getBigDecimal("sellamount"),
                exchangeBill.getBigDecimal("sellingexchangerate"), exchangeBill.getString("salequotation"), round);
        BigDecimal commissionLocalAmount = QuotationHelper.callToCurrency(
                exchangeBill.getBigDecimal("commissionamount"), exchangeBill.getBigDecimal("commissionexchangerate"),
                exchangeBill.getString("otherquotation"), round);
        // Each local amount uses its own rate and quotation pair, all rounded to base precision.
        // For example, selling local 7100 and buying local 7000 give a gain or loss of 100.
        exchangeBill.set("buyinglocalamount", buyingLocalAmount);
        exchangeBill.set("sellinglocalamount", sellingLocalAmount);
        exchangeBill.set("commissionlocalamount", commissionLocalAmount);
        // 卖出本币金额 = 买入本币金额 + 兑换损益
        exchangeBill.set("exchangegainorloss", sellingLocalAmount.subtract(buyingLocalAmount));
    }

    /**
     * Applies a matched amount to one row through its entry-prefixed fields.
     */
    private static void matchEntry(DynamicObject entry, BigDecimal amount) {
        Map<String, Object> result = AutoMatchHelper.getMatchAmount(amount, entry.getBigDecimal("entrymatchamount"),
                entry.getBigDecimal("entryunmatchamount"));
        AutoMatchHelper.initMatchAmount(entry, result, "entrymatchamount", "entryunmatchamount", "entrymatchflag",
                "entrymatcherrmsg");
    }

    /**
     * 分录匹配后按分录汇总表头的匹配金额和匹配状态
     */
    private static void refreshHeadByEntry(DynamicObject bill) {
        BigDecimal matchAmount = BigDecimal.ZERO;
        BigDecimal unMatchAmount = BigDecimal.ZERO;
        // Agent payment bills keep their rows in entry; other bill types keep them in entrys.
        String entryName = "cas_agentpaybill".equals(bill.getDataEntityType().getName()) ? ENTRY : "entrys";
        for (DynamicObject entry : bill.getDynamicObjectCollection(entryName)) {
            matchAmount = matchAmount.add(entry.getBigDecimal("entrymatchamount"));
            unMatchAmount = unMatchAmount.add(entry.getBigDecimal("entryunmatchamount"));
        }
        Map<String, Object> result = AutoMatchHelper.getMatchAmount(BigDecimal.ZERO, matchAmount, unMatchAmount);
        AutoMatchHelper.initMatchAmount(bill, result, "matchamount", "unmatchamount", "matchflag", "matcherrmsg");
    }
}
