/*
 * Pairs bank transaction details with paid receipt or payment bills, one organization at a time.
 * For each organization with selected detail ids, the details and that organization's candidate
 * bills are each queried once. Each detail is then checked against the bills by findBill, which
 * applies the matching rules and picks the nearest business date. A set of paired bill ids is
 * shared across one organization's details, so there a bill is paired at most once.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.compare.result.CompareResult;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.MatchBizTypeEnum;
import kd.fi.cas.helper.CasHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 自动匹配计算：按组织把选中的银行交易明细与已收付款、未完全匹配的收款单/付款单配对。
 * 配对条件：组织、银行账户、币别相同，单据未匹配金额（未匹配过时为收付款金额）等于交易明细的收付金额，
 * 双方都有对方账号时对方账号相同；多张单据满足时取业务日期最接近的一张，每张单据只配对一次
 */
public class AutoMatchCalHelper {

    private static final Log logger = LogFactory.getLog(AutoMatchCalHelper.class);

    private static final String DETAIL_ENTITY = "bei_transdetail_cas";

    private AutoMatchCalHelper() {
    }

    /**
     * @param companyPKs 选中交易明细所属组织
     * @param tdIdMap    组织 -> 选中的交易明细id
     * @param biztype    匹配的业务单据类型
     * @return 交易明细id -> 配对结果（源为交易明细，目标为收付款单）
     */
    public static List<Pair<Object, List<CompareResult>>> autoMatchCal(Set<Object> companyPKs,
                                                                   Map<Object, List<Object>> tdIdMap,
                                                                   MatchBizTypeEnum biztype) {
        List<Pair<Object, List<CompareResult>>> results = new ArrayList<>();
        for (Object companyId : companyPKs) {
            List<Object> detailIds = tdIdMap.get(companyId);
            if (detailIds == null || detailIds.isEmpty()) {
                continue;
            }
            DynamicObjectCollection details = QueryServiceHelper.query(DETAIL_ENTITY,
                    "id,company,accountbank,currency,creditamount,debitamount,oppbanknumber,bizdate",
                    new QFilter[]{new QFilter("id", "in", detailIds)});
            DynamicObjectCollection bills = queryBills(companyId, biztype);
            // The set is per organization. A bill claimed by an earlier detail is excluded from
            // later ones, so which detail gets a contested bill depends on the order in which the
            // query returns details.
            Set<Long> usedBillIds = new HashSet<>();
            for (DynamicObject detail : details) {
                DynamicObject bill = findBill(detail, bills, usedBillIds, biztype);
                List<CompareResult> compareResults = new ArrayList<>(1);
                if (bill != null) {
                    usedBillIds.add(bill.getLong("id"));
                    CompareResult compareResult = new CompareResult();
                    compareResult.getSrcIdSet().add(detail.getLong("id"));
                    compareResult.getTarIdSet().add(bill.getLong("id"));
                    compareResults.add(compareResult);
                }
                // Unmatched details are still added with an empty list, giving one pair per
                // queried detail.
                results.add(Pair.of(detail.getLong("id"), compareResults));
            }
        }
        logger.info("autoMatchCal biztype:" + biztype + ", results:" + results.size());
        return results;
    }

    /**
     * Candidates are the organization's bills in paid status whose match flag is not fully
     * matched. Both bill types alias their account, amount and opposite-account fields to the same
     * names, so findBill reads them alike.
     */
    private static DynamicObjectCollection queryBills(Object companyId, MatchBizTypeEnum biztype) {
        QFilter orgFilter = new QFilter("org", "=", companyId);
        QFilter statusFilter = new QFilter("billstatus", "=", BillStatusEnum.PAY.getValue());
        QFilter flagFilter = new QFilter("matchflag", "!=", AutoMatchFlagEnum.ALL.getValue());
        if (MatchBizTypeEnum.PAY == biztype) {
            return QueryServiceHelper.query("cas_paybill",
                    "id,payeracctbank as accountbank,currency,actpayamt as amount,unmatchamountpay as unmatchamount,matchflag,payeebanknum as oppbanknumber,bizdate",
                    new QFilter[]{orgFilter, statusFilter, flagFilter});
        }
        return QueryServiceHelper.query("cas_recbill",
                "id,accountbank,currency,actrecamt as amount,unmatchamountrec as unmatchamount,matchflag,payeracctbanknum as oppbanknumber,bizdate",
                new QFilter[]{orgFilter, statusFilter, flagFilter});
    }

    private static DynamicObject findBill(DynamicObject detail, DynamicObjectCollection bills, Set<Long> usedBillIds,
                                          MatchBizTypeEnum biztype) {
        // A payment bill is compared with the detail's debit amount and a receipt bill with its
        // credit amount. A null or zero amount matches nothing.
        BigDecimal detailAmount = MatchBizTypeEnum.PAY == biztype ? detail.getBigDecimal("debitamount")
                : detail.getBigDecimal("creditamount");
        if (detailAmount == null || detailAmount.signum() == 0) {
            return null;
        }
        DynamicObject best = null;
        long bestDistance = Long.MAX_VALUE;
        for (DynamicObject bill : bills) {
            // compareTo ignores scale, so 100.00 equals 100.0. A bill is skipped if already used,
            // on another account or currency, with a different open amount, or with a conflicting
            // opposite account.
            if (usedBillIds.contains(bill.getLong("id"))
                    || bill.getLong("accountbank") != detail.getLong("accountbank")
                    || bill.getLong("currency") != detail.getLong("currency")
                    || unmatchedAmount(bill).compareTo(detailAmount) != 0
                    || !sameOppAccount(detail.getString("oppbanknumber"), bill.getString("oppbanknumber"))) {
                continue;
            }
            long distance = distance(detail.getDate("bizdate"), bill.getDate("bizdate"));
            // Strict less-than keeps the first bill found when two are equally near.
            if (distance < bestDistance) {
                best = bill;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * 单据的未匹配金额：未做过匹配（匹配状态为空或未匹配且未匹配金额为0）时取收付款金额
     */
    private static BigDecimal unmatchedAmount(DynamicObject bill) {
        BigDecimal unmatch = bill.getBigDecimal("unmatchamount");
        String flag = bill.getString("matchflag");
        boolean neverMatched = CasHelper.isEmpty(flag) || AutoMatchFlagEnum.NONE.getValue().equals(flag);
        // For example, a bill with an empty flag, zero open amount and an amount of 500 counts as
        // 500 open. A partly matched bill with zero open amount yields 0 and can match no detail.
        if (neverMatched && (unmatch == null || unmatch.signum() == 0)) {
            return bill.getBigDecimal("amount");
        }
        return unmatch == null ? BigDecimal.ZERO : unmatch;
    }

    private static boolean sameOppAccount(String detailOpp, String billOpp) {
        // A missing opposite account on either side does not block pairing; otherwise the trimmed
        // numbers must be equal.
        if (CasHelper.isEmpty(detailOpp) || CasHelper.isEmpty(billOpp)) {
            return true;
        }
        return detailOpp.trim().equals(billOpp.trim());
    }

    private static long distance(Date a, Date b) {
        if (a == null || b == null) {
            // One less than the starting best distance, so an undated bill can still be picked
            // when nothing dated qualifies, but it never replaces a dated candidate.
            return Long.MAX_VALUE - 1;
        }
        return Math.abs(a.getTime() - b.getTime());
    }
}
