/*
 * Links a receipt or payment bill created from a bank transaction detail to the opposite
 * transaction of a same-name transfer. It reads the bill's source detail and searches for details
 * whose own and opposite account numbers are swapped and whose amount on the other side matches.
 * It takes the first one not yet linked to any bill, records this bill on it, marks it accounted
 * with the given way and saves it. The bill itself is only changed in memory: its opposite-flow
 * amounts are set to fully matched.
 */
package kd.fi.cas.business.opservice.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.AutoMatchHelper;
import kd.fi.cas.enums.ReceredtypeEnum;
import kd.fi.cas.helper.CasHelper;

/**
 * 同名转账：由交易明细生成的收款单（付款单）关联对方流水时，找到本单位另一账户的反向交易明细，
 * 把它关联到本单据并记录收付方式，本单的对方流水即为已匹配
 */
public class DealCasSameTransAndRuleNameHelper {

    private static final Log logger = LogFactory.getLog(DealCasSameTransAndRuleNameHelper.class);

    private static final String TRANS_DETAIL = "bei_transdetail_cas";

    private static final String DETAIL_FIELDS = "id,billno,company,accountbank,currency,creditamount,debitamount,"
            + "oppbanknumber,receredtype,receredway,recedbillentry,recedbillentry.e_recedbilltype,"
            + "recedbillentry.e_recedbillnumber,recedbillentry.e_recedbillid,recedbillentry.e_amount";

    /**
     * 处理同名转账
     *
     * @param bill 收款单或付款单
     * @param ruleWay 收付方式（手工、手工合并、规则）
     */
    public static void dealSameNameTrans(DynamicObject bill, String ruleWay) {
        String entityName = bill.getDataEntityType().getName();
        // Any entity other than cas_recbill is handled as a payment bill.
        boolean isRec = "cas_recbill".equals(entityName);
        long sourceBillId = bill.getLong("sourcebillid");
        // A bill not created from a transaction detail has no source id and is skipped.
        if (sourceBillId == 0L) {
            return;
        }
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(TRANS_DETAIL, DETAIL_FIELDS,
                new QFilter[] { new QFilter("id", "=", sourceBillId) });
        // Without an own account there is no account number to match on, so nothing is changed.
        if (detail == null || detail.getDynamicObject("accountbank") == null) {
            return;
        }
        String ownAcctNumber = detail.getDynamicObject("accountbank").getString("bankaccountnumber");
        String oppAcctNumber = detail.getString("oppbanknumber");
        if (CasHelper.isEmpty(ownAcctNumber) || CasHelper.isEmpty(oppAcctNumber)) {
            return;
        }
        // 收款流水的对方流水是对方账户的付款流水，反之亦然
        BigDecimal amount = isRec ? detail.getBigDecimal("creditamount") : detail.getBigDecimal("debitamount");
        // The account numbers are swapped and the amount is looked up on the other side: a receipt
        // detail with credit 500 looks for a detail with debit 500. The id filter excludes the
        // source detail itself.
        QFilter filter = new QFilter("accountbank.bankaccountnumber", "=", oppAcctNumber)
                .and(new QFilter("oppbanknumber", "=", ownAcctNumber))
                .and(new QFilter(isRec ? "debitamount" : "creditamount", "=", amount))
                .and(new QFilter("id", "!=", sourceBillId));
        // The currency must match only when the detail has one; otherwise any currency matches.
        if (detail.getDynamicObject("currency") != null) {
            filter.and(new QFilter("currency", "=", detail.getDynamicObject("currency").getPkValue()));
        }
        DynamicObject[] others = BusinessDataServiceHelper.load(TRANS_DETAIL, DETAIL_FIELDS, new QFilter[] { filter });
        DynamicObject otherDetail = null;
        // The first candidate in load order with no linked-bill rows wins, and details already
        // linked are passed over.
        for (DynamicObject other : others) {
            if (other.getDynamicObjectCollection("recedbillentry").isEmpty()) {
                otherDetail = other;
                break;
            }
        }
        // When no free match exists, this is logged at info level and the bill is left untouched.
        if (otherDetail == null) {
            logger.info(String.format("同名转账未找到对方流水，交易明细：%s", detail.getString("billno")));
            return;
        }
        // Entry id 0 and the opposite direction are recorded: a receipt is written as pay on the
        // other detail, and a payment as rec.
        AutoMatchHelper.setRecedBillEntry(otherDetail, entityName, bill.getString("billno"), bill.getLong("id"),
                0L, isRec ? "pay" : "rec", amount);
        otherDetail.set("receredtype", ReceredtypeEnum.ACCOUNTED.getValue());
        otherDetail.set("receredway", ruleWay);
        // Only the other detail is saved here; the bill's changes below stay in memory for the
        // caller to save.
        SaveServiceHelper.save(new DynamicObject[] { otherDetail });

        // 本单关联的对方流水已全部匹配
        if (isRec) {
            // The whole amount counts as matched, so the unmatched side drops to zero with no
            // partial match kept.
            bill.set("matchamountpay", bill.getBigDecimal("actrecamt"));
            bill.set("unmatchamountpay", BigDecimal.ZERO);
        } else {
            bill.set("matchamountrec", bill.getBigDecimal("dpamt"));
            bill.set("unmatchamountrec", BigDecimal.ZERO);
        }
    }
}
