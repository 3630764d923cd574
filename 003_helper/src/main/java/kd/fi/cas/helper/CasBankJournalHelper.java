/*
 * Prepares journal records before they are saved and adds their debit and credit amounts to the
 * matching period balance records. updateBillValue fills blank billno, billstatus, creator and
 * createtime, and updateBalance finds each journal's balance row by org, account, currency and
 * period and saves all touched rows together. The batch variants run these per voucher inside a
 * try block, so one voucher's failure is logged and recorded in the shared errorResult and
 * errorVoucherIdSet while the remaining vouchers continue.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 登账时日记账（cas_bankjournal / cas_cashjournal）的单据值与账户余额
 */
public class CasBankJournalHelper {

    private static final Log logger = LogFactory.getLog(CasBankJournalHelper.class);

    private static final String BANK_JOURNAL = "cas_bankjournal";

    private static final String JOURNAL_BALANCE = "cas_journalbalance";

    /**
     * 补齐日记账保存前的单据值：编号（编码规则）、单据状态（已审核）、创建人、创建时间
     */
    public static void updateBillValue(DynamicObject[] journals) {
        // A null array is a no-op; a null element inside the array would throw.
        if (journals == null) {
            return;
        }
        for (DynamicObject journal : journals) {
            if (CasHelper.isEmpty(journal.getString("billno"))) {
                // getPk returns 0 when org is empty, and that case passes a null org to the code
                // rule.
                long orgId = DynamicObjectHelper.getPk(journal, "org");
                // The default number is null, so billno stays null if the code rule produces no
                // number.
                journal.set("billno", CodeRuleHelper.generateNumber(journal.getDataEntityType().getName(), journal,
                        orgId == 0L ? null : String.valueOf(orgId), null));
            }
            if (CasHelper.isEmpty(journal.getString("billstatus"))) {
                // Each field is filled only when blank, so values already set by the caller are
                // kept.
                journal.set("billstatus", BillStatusEnum.AUDIT.getValue());
            }
            if (CasHelper.isEmpty(journal.get("creator"))) {
                // The creator is the current user id wrapped as a bos_user object.
                journal.set("creator", DynamicObjectHelper.wapDynamic("bos_user", CasHelper.getCurrentUser()));
            }
            if (journal.getDate("createtime") == null) {
                journal.set("createtime", new Date());
            }
        }
    }

    /**
     * 按凭证分组批量补齐单据值，出错的凭证记入 errorResult / errorVoucherIdSet
     */
    public static void updateBillValues(Map<Long, Exception> errorResult, Map<Long, List<DynamicObject>> journalsMap,
            Set<Long> errorVoucherIdSet) {
        // Vouchers that already have an error are copied into the error set before any journal is
        // processed.
        errorVoucherIdSet.addAll(errorResult.keySet()); // 校验未通过的凭证不登账
        for (Map.Entry<Long, List<DynamicObject>> voucher : journalsMap.entrySet()) {
            // Each voucher gets its own try block, so one failing voucher does not stop the
            // others.
            try {
                updateBillValue(voucher.getValue().toArray(new DynamicObject[0]));
            } catch (Exception e) {
                logger.error("updateBillValues error, voucher:" + voucher.getKey(), e);
                errorVoucherIdSet.add(voucher.getKey());
                // Replaces any exception already recorded for the same voucher.
                errorResult.put(voucher.getKey(), e);
            }
        }
    }

    /**
     * 把日记账的发生额计入所属期间的账户余额（cas_journalbalance 的本月借方、贷方和月末余额）。
     * 本年累计在结账时按本月发生额累加，这里不更新
     */
    public static void updateBalance(DynamicObject[] journals) {
        if (journals == null || journals.length == 0) {
            return;
        }
        // Balance rows are cached by key, so several journals that hit the same balance accumulate
        // on one loaded object and it is saved once.
        Map<String, DynamicObject> changed = new HashMap<>();
        for (DynamicObject journal : journals) {
            DynamicObject balance = getBalance(journal, changed);
            // Journals with missing dimensions or with no balance row are skipped without error.
            if (balance == null) {
                continue;
            }
            // Example: monthstart 1000, monthdebit 200 plus a debit of 50 gives 250, and
            // monthcredit 100 plus a credit of 30 gives 130, so monthbalance becomes 1000 + 250 -
            // 130 = 1120.
            BigDecimal debit = balance.getBigDecimal("monthdebit").add(journal.getBigDecimal("debitamount"));
            BigDecimal credit = balance.getBigDecimal("monthcredit").add(journal.getBigDecimal("creditamount"));
            balance.set("monthdebit", debit);
            balance.set("monthcredit", credit);
            balance.set("monthbalance", balance.getBigDecimal("monthstart").add(debit).subtract(credit));
        }
        if (!changed.isEmpty()) {
            // One save covers every touched balance row; nothing is saved when no row was found.
            SaveServiceHelper.save(changed.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * 按凭证分组批量更新账户余额，出错的凭证记入 errorResult / errorVoucherIdSet
     */
    public static void updateBalances(Map<Long, Exception> errorResult, Map<Long, List<DynamicObject>> journalsMap,
            Set<Long> errorVoucherIdSet) {
        // Unlike updateBillValues, this method does not copy the existing errorResult keys into
        // the error set first.
        for (Map.Entry<Long, List<DynamicObject>> voucher : journalsMap.entrySet()) {
            try {
                updateBalance(voucher.getValue().toArray(new DynamicObject[0]));
            } catch (Exception e) {
                logger.error("updateBalances error, voucher:" + voucher.getKey(), e);
                errorVoucherIdSet.add(voucher.getKey());
                errorResult.put(voucher.getKey(), e);
            }
        }
    }

    private static DynamicObject getBalance(DynamicObject journal, Map<String, DynamicObject> changed) {
        // A journal counts as bank when its entity is cas_bankjournal or when it carries a bank
        // account; otherwise the cash account field is used.
        boolean isBank = BANK_JOURNAL.equals(journal.getDataEntityType().getName())
                || DynamicObjectHelper.getPk(journal, "accountbank") != 0L;
        String accountField = isBank ? "accountbank" : "accountcash";
        long orgId = DynamicObjectHelper.getPk(journal, "org");
        long accountId = DynamicObjectHelper.getPk(journal, accountField);
        long currencyId = DynamicObjectHelper.getPk(journal, "currency");
        long periodId = DynamicObjectHelper.getPk(journal, "period");
        // Any missing dimension (pk 0) means no balance row is looked up.
        if (orgId == 0L || accountId == 0L || currencyId == 0L || periodId == 0L) {
            return null;
        }
        // The key joins the account field and the four ids, for example accountbank_1_2_3_4, so
        // bank and cash balances never share a key.
        String key = accountField + "_" + orgId + "_" + accountId + "_" + currencyId + "_" + periodId;
        DynamicObject balance = changed.get(key);
        if (balance == null) {
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("org", "=", orgId));
            filters.add(new QFilter(accountField, "=", accountId));
            filters.add(new QFilter("currency", "=", currencyId));
            filters.add(new QFilter("period", "=", periodId));
            // If no row exists, nothing is cached, so a later journal with the same key queries
            // the database again.
            balance = BusinessDataServiceHelper.loadSingle(JOURNAL_BALANCE,
                    "id,org,accountbank,accountcash,currency,period,monthstart,monthdebit,monthcredit,monthbalance",
                    filters.toArray(new QFilter[0]));
            if (balance != null) {
                changed.put(key, balance);
            }
        }
        return balance;
    }
}
