/*
 * Static helpers for receipt bills: finding an enabled supplier by name for an organization, and
 * pushing receipts whose bank account PayBillCrossHelper.isIfmBankAcc accepts into ifm_recbill
 * bills. Another helper checks whether any receipt references a draft. The red reversal marks and
 * saves the original, then saves a negated copy. Last, it books reversed clones of the original's
 * bank and cash journals against that copy through JournalBookImpl.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.journal.JournalBookImpl;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CodeRuleHelper;
import kd.fi.cas.helper.PayBillCrossHelper;

/**
 * 收款单公共处理
 */
public class RecBillHepler {

    private static final Log logger = LogFactory.getLog(RecBillHepler.class);

    private static final String REC_BILL = "cas_recbill";

    /**
     * reverseJournals searches both entities for journals sourced from the original receipt.
     */
    private static final String[] JOURNALS = { "cas_bankjournal", "cas_cashjournal" };

    /**
     * 按名称查找组织可用的供应商（结算组织对应的内部供应商），用于生成其他应付单
     *
     * @param orgId 组织
     * @param name 供应商名称
     * @return 供应商，找不到时返回 null
     */
    public static DynamicObject matchByName(Long orgId, String name) {
        if (CasHelper.isEmpty(name)) {
            return null;
        }
        QFilter filter = new QFilter("name", "=", name).and(new QFilter("enable", "=", "1"));
        DynamicObjectCollection suppliers = BaseDataServiceHelper.queryBaseData("bd_supplier", orgId, filter,
                "id,number,name");
        // Only enabled suppliers with exactly this name are queried. When several match, the first
        // one returned is used.
        return suppliers.isEmpty() ? null : suppliers.get(0);
    }

    /**
     * 收款账户为结算中心内部账户的收款单，收款后生成结算中心收款单
     */
    public static void genIfmRecBill(DynamicObject recBill) {
        DynamicObject accountBank = recBill.getDynamicObject("accountbank");
        if (!PayBillCrossHelper.isIfmBankAcc(accountBank)) {
            return;
        }
        DynamicObject[] ifmRecBills = CasBotpHelper.push(recBill, "ifm_recbill");
        if (ifmRecBills == null || ifmRecBills.length == 0) {
            return;
        }
        // Pushed bills are saved before saveRelation is called. A null or empty push saves and
        // logs nothing.
        SaveServiceHelper.save(ifmRecBills);
        CasBotpHelper.saveRelation(ifmRecBills);
        logger.info(String.format("收款单 %s 生成结算中心收款单 %s 张", recBill.getString("billno"), ifmRecBills.length));
    }

    /**
     * 票据是否已被收款单关联
     *
     * @param draftBillId 票据id
     */
    public static boolean existsRecBill(Long draftBillId) {
        QFilter filter = new QFilter("draftbill.fbasedataid", "=", draftBillId);
        return QueryServiceHelper.exists(REC_BILL, new QFilter[] { filter });
    }

    /**
     * 收款单红字冲销：原单标记为被红冲，生成金额取反的已收款红冲单；原单已登账时红冲单按原单日记账反向登账
     *
     * @param recBill 原收款单
     * @return 红冲收款单
     */
    public static DynamicObject dealReverse(DynamicObject recBill) {
        // The original is marked and saved before the clone is built. The clone's mark is
        // overwritten below with the reversing value.
        recBill.set("hotaccount", HotAccountEnum.HOTEDBILL.getValue());
        SaveServiceHelper.save(new DynamicObject[] { recBill });

        DynamicObject newRecBill = (DynamicObject) OrmUtils.clone(recBill, recBill.getDataEntityType(), true, true);
        // Header amounts are negated, so an actual received amount of 500 becomes -500.
        for (String field : new String[] { "actrecamt", "fee", "localamt", "settleamount", "settleamountbase" }) {
            newRecBill.set(field, newRecBill.getBigDecimal(field).negate());
        }
        newRecBill.set("billstatus", BillStatusEnum.PAY.getValue());
        String billNo = CodeRuleHelper.generateNumber(REC_BILL, newRecBill, null, null);
        // When the code rule yields no number, the current time as a 14-digit yyyyMMddHHmmss
        // string is used instead.
        if (StringUtils.isEmpty(billNo)) {
            billNo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        }
        newRecBill.set("billno", billNo);
        newRecBill.set("hotaccount", HotAccountEnum.HOTBILL.getValue());
        newRecBill.set("isvoucher", null);
        for (DynamicObject entry : newRecBill.getDynamicObjectCollection("entry")) {
            for (String field : new String[] { "e_receivableamt", "e_receivablelocamt", "e_discountamt",
                    "e_discountlocamt", "e_actamt", "e_localamt", "e_lockamt", "e_unlockamt" }) {
                entry.set(field, entry.getBigDecimal(field).negate());
            }
            // After negation each entry is reset to fully unsettled. A receivable of 200 becomes
            // -200, with settled amounts zero and -200 unsettled.
            entry.set("e_settledamt", BigDecimal.ZERO);
            entry.set("e_settledlocalamt", BigDecimal.ZERO);
            entry.set("e_unsettledamt", entry.getBigDecimal("e_receivableamt"));
        }
        newRecBill.set("sourcebilltype", REC_BILL);
        newRecBill.set("sourcebillid", recBill.getLong("id"));
        newRecBill.set("sourcebillnumber", recBill.getString("billno"));
        SaveServiceHelper.save(new DynamicObject[] { newRecBill });

        // Runs only after the copy is saved, because each reversed journal takes the copy's id and
        // bill number as its source.
        reverseJournals(recBill, newRecBill);
        return newRecBill;
    }

    /**
     * 按原收款单的日记账生成红冲单的反向日记账
     */
    private static void reverseJournals(DynamicObject recBill, DynamicObject newRecBill) {
        // Clones every journal sourced from the original, negates its debit and credit and points
        // its source at the copy, so a debit of 500 yields -500. Each clone's bill number is
        // cleared. All clones go to JournalBookImpl.process in one call, skipped when the original
        // has no journals.
        List<DynamicObject> journals = new ArrayList<>();
        for (String journalEntity : JOURNALS) {
            QFilter filter = new QFilter("sourcebilltype", "=", REC_BILL)
                    .and(new QFilter("sourcebillid", "=", recBill.getLong("id")));
            DynamicObject[] oldJournals = BusinessDataServiceHelper.load(journalEntity, "*", new QFilter[] { filter });
            for (DynamicObject oldJournal : oldJournals) {
                DynamicObject journal = (DynamicObject) OrmUtils.clone(oldJournal, oldJournal.getDataEntityType(),
                        true, true);
                journal.set("debitamount", oldJournal.getBigDecimal("debitamount").negate());
                journal.set("creditamount", oldJournal.getBigDecimal("creditamount").negate());
                journal.set("sourcebillid", newRecBill.getLong("id"));
                journal.set("sourcebillnumber", newRecBill.getString("billno"));
                journal.set("billno", null);
                journals.add(journal);
            }
        }
        if (!journals.isEmpty()) {
            new JournalBookImpl().process(journals.toArray(new DynamicObject[0]));
        }
    }
}
