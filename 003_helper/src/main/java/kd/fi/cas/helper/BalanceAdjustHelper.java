/*
 * Builds and fills bank balance reconciliation bills. getLastBalanceAdjust finds the latest
 * submitted or audited bill per org, bank account and currency; its batch form keys results by
 * getKeyStr. getHasCheckedByDate lists items dated up to a cutoff but matched after it, and
 * getAmountByPeriod sums checked journal amounts in a period. adJustAmount loads unmatched
 * statement or journal rows into enter_entry or bank_entry and recomputes one side's adjusted
 * balance. setDiffAndBankCg reads both adjusted balances, so its difference is meaningful only
 * once both sides are filled.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.SourceBillTypeEnum;

/**
 * 银行余额调节表（cas_balanceadjust）
 * <p>
 * 表头：org、bankaccount、currency、bizdate、billstatus；日记账余额 journalbalamt + 银行已收企业未收 bankgotamt
 * - 银行已付企业未付 bankpayedamt = 调整后日记账余额 adjustjournalamt；对账单余额 statmntbalamt + 企业已收银行未收 entprgotamt
 * - 企业已付银行未付 entprpayedamt = 调整后对账单余额 adjuststatementamt。
 * 分录 enter_entry 为未达的银行对账单，bank_entry 为未达的银行日记账。
 */
public class BalanceAdjustHelper {

    private static final String ENTITY = "cas_balanceadjust";

    private static final String BANK_STATEMENT = "cas_bankstatement";

    private static final String BANK_JOURNAL = "cas_bankjournal";

    /**
     * 特定环境扩展的凭证批次号字段
     */
    private static final String HW_VOUCHER_BATCH_NUM = "hihn_voucherbatchnum";

    /**
     * Joins the three ids with underscores; for example, org 1, account 20 and currency 3 give
     * "1_20_3". A null id becomes the text "null", so lookups into the batch map must build keys
     * the same way.
     */
    public static String getKeyStr(Long orgId, Long accountBankId, Long currencyId) {
        return orgId + "_" + accountBankId + "_" + currencyId;
    }

    /**
     * 组织、账户、币别最后一张已提交或已审核的余额调节表
     */
    public static DynamicObject getLastBalanceAdjust(Long orgId, Long accountBankId, Long currencyId) {
        // Rows come sorted by bizdate, newest first, so element 0 is the latest bill. When two
        // bills share the same bizdate, which one comes first is left to the database ordering.
        DynamicObject[] adjusts = BusinessDataServiceHelper.load(ENTITY,
                "id,billno,billstatus,bizdate,org,bankaccount,currency",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("bankaccount", "=", accountBankId),
                        new QFilter("currency", "=", currencyId), submittedFilter()},
                "bizdate desc");
        // Returns null when no submitted or audited bill exists for the combination.
        return adjusts.length == 0 ? null : adjusts[0];
    }

    /**
     * 批量取最后一张已提交或已审核的余额调节表，key 为 {@link #getKeyStr}
     */
    public static Map<String, DynamicObject> getLastBalanceAdjust(Set<Long> orgIds, Set<Long> accountBankIds,
            Set<Long> currencyIds) {
        Map<String, DynamicObject> result = new HashMap<>();
        // If any of the three sets is empty or null, as judged by CasHelper.isEmpty, the method
        // returns an empty map and runs no query.
        if (CasHelper.isEmpty(orgIds) || CasHelper.isEmpty(accountBankIds) || CasHelper.isEmpty(currencyIds)) {
            return result;
        }
        // The in-filters match every combination of the three sets, not only the pairs the caller
        // has in mind. The map may therefore hold keys the caller never asks for.
        DynamicObject[] adjusts = BusinessDataServiceHelper.load(ENTITY,
                "id,billno,billstatus,bizdate,org,bankaccount,currency",
                new QFilter[] {new QFilter("org", "in", orgIds), new QFilter("bankaccount", "in", accountBankIds),
                        new QFilter("currency", "in", currencyIds), submittedFilter()},
                "bizdate desc");
        for (DynamicObject adjust : adjusts) {
            String key = getKeyStr(DynamicObjectHelper.getPk(adjust, "org"),
                    DynamicObjectHelper.getPk(adjust, "bankaccount"), DynamicObjectHelper.getPk(adjust, "currency"));
            // Rows arrive newest first, so keeping only the first bill per key leaves the latest
            // one. Of two bills for key 1_20_3, the later-dated one is read first and kept.
            if (!result.containsKey(key)) {
                result.put(key, adjust);
            }
        }
        return result;
    }

    /**
     * 截止日之前的单据在截止日之后才被勾对的记录（截止日仍属未达），返回指定实体（银行对账单或银行日记账）的主键
     *
     * @param entityName cas_bankstatement 或 cas_bankjournal
     */
    public static List<String> getHasCheckedByDate(Long orgId, Long accountBankId, Long currencyId, Date endDate,
            String entityName) {
        Set<String> ids = new LinkedHashSet<>();
        // A null cutoff returns an empty list at once.
        if (endDate == null) {
            return new ArrayList<>(ids);
        }
        // Loads every check result for the account and currency, with no org or date filter. The
        // date tests below run in memory over all entries.
        DynamicObject[] checkedResults = BusinessDataServiceHelper.load("cas_checkedresult",
                "id,accountbank,currency,entry.bizdate,entry.bizobjectid,entry.bizobject",
                new QFilter[] {new QFilter("accountbank", "=", accountBankId),
                        new QFilter("currency", "=", currencyId)});
        // Moves the cutoff to 23:59:59.999 of its day, so items dated at any time on the cutoff
        // day count as on or before it.
        Date dayEnd = endOfDay(endDate);
        for (DynamicObject checkedResult : checkedResults) {
            DynamicObjectCollection entries = checkedResult.getDynamicObjectCollection("entry");
            // A check result counts only if at least one of its entries is dated after the cutoff,
            // meaning the match was completed after that day.
            boolean checkedAfter = false;
            for (DynamicObject entry : entries) {
                Date bizDate = entry.getDate("bizdate");
                if (bizDate != null && bizDate.after(dayEnd)) {
                    checkedAfter = true;
                    break;
                }
            }
            if (!checkedAfter) {
                continue;
            }
            // From such a result, this keeps entries of the requested entity dated on or before
            // the cutoff. Example: cutoff day 30, with a statement row on day 28 matched to a
            // journal row dated after day 30; with entityName cas_bankstatement, the statement id
            // is returned. entityName must not be null, because equals is called on it.
            for (DynamicObject entry : entries) {
                Date bizDate = entry.getDate("bizdate");
                if (bizDate != null && !bizDate.after(dayEnd) && entityName.equals(entry.getString("bizobject"))) {
                    ids.add(entry.getString("bizobjectid"));
                }
            }
        }
        // The LinkedHashSet drops ids repeated across results while keeping the order they were
        // found.
        return new ArrayList<>(ids);
    }

    /**
     * 启用期间内已勾对的银行日记账发生额合计（借方 - 贷方）
     */
    public static BigDecimal getAmountByPeriod(Long startPeriodId, Long accountBankId, Long orgId, Long currencyId) {
        // Starts from zero, so a period with no checked journals gives 0. Each checked journal
        // adds its debit and subtracts its credit; for example, rows with debit 500 and credit 200
        // give 300.
        BigDecimal amount = BigDecimal.ZERO;
        DynamicObjectCollection journals = QueryServiceHelper.query(BANK_JOURNAL, "id,debitamount,creditamount",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("accountbank", "=", accountBankId),
                        new QFilter("currency", "=", currencyId), new QFilter("period", "=", startPeriodId),
                        new QFilter("ischeck", "=", Boolean.TRUE)});
        for (DynamicObject journal : journals) {
            amount = amount.add(journal.getBigDecimal("debitamount")).subtract(journal.getBigDecimal("creditamount"));
        }
        return amount;
    }

    /**
     * 把未达的银行对账单或银行日记账加到余额调节表的分录，并计算调整后余额
     *
     * @param balanceAdjust 余额调节表
     * @param balance       cas_bankstatement 时为日记账余额，cas_bankjournal 时为对账单余额
     * @param entityName    未达项实体：cas_bankstatement 或 cas_bankjournal
     * @param filters       未达项过滤条件
     * @param isAppend      true 在已有的未达金额上累加（补充其他未达项），false 重新计算
     */
    public static DynamicObject adJustAmount(DynamicObject balanceAdjust, BigDecimal balance, String entityName,
            QFilter[] filters, boolean isAppend) {
        // A null balance is treated as zero.
        BigDecimal startBalance = balance == null ? BigDecimal.ZERO : balance;
        if (BANK_STATEMENT.equals(entityName)) {
            // With isAppend true, the sums continue from the stored totals so rows added earlier
            // stay counted. With false, the sums restart at zero, but existing enter_entry rows
            // remain and are still skipped below, so only newly added statements enter the totals.
            BigDecimal gotAmt = isAppend ? balanceAdjust.getBigDecimal("bankgotamt") : BigDecimal.ZERO;
            BigDecimal payedAmt = isAppend ? balanceAdjust.getBigDecimal("bankpayedamt") : BigDecimal.ZERO;
            // Loaded in bizdate order, so new entry rows follow the statements' dates.
            DynamicObject[] statements = BusinessDataServiceHelper.load(BANK_STATEMENT,
                    "id,accountbank,currency,description,settlementtype,settlementnumber,bizdate,debitamount,"
                            + "creditamount,ratesdate,bankvouvherno,tradenumber,source,balanceamt",
                    filters, "bizdate");
            DynamicObjectCollection entries = balanceAdjust.getDynamicObjectCollection("enter_entry");
            // Set.add returns false for an id already present. This skips statements already on
            // the bill and any that repeat within the load.
            Set<Long> existIds = entryIds(entries, "billid");
            for (DynamicObject statement : statements) {
                if (!existIds.add(statement.getLong("id"))) {
                    continue;
                }
                addStatementEntry(entries.addNew(), statement);
                gotAmt = gotAmt.add(statement.getBigDecimal("creditamount"));
                payedAmt = payedAmt.add(statement.getBigDecimal("debitamount"));
            }
            balanceAdjust.set("journalbalamt", startBalance);
            balanceAdjust.set("bankgotamt", gotAmt);
            balanceAdjust.set("bankpayedamt", payedAmt);
            // A statement credit counts as bank-received and a debit as bank-paid. Example:
            // journal balance 1000, credits 300 and debits 100 give adjustjournalamt 1000 + 300 -
            // 100 = 1200.
            balanceAdjust.set("adjustjournalamt", startBalance.add(gotAmt).subtract(payedAmt));
        } else if (BANK_JOURNAL.equals(entityName)) {
            BigDecimal gotAmt = isAppend ? balanceAdjust.getBigDecimal("entprgotamt") : BigDecimal.ZERO;
            BigDecimal payedAmt = isAppend ? balanceAdjust.getBigDecimal("entprpayedamt") : BigDecimal.ZERO;
            // Checked once per call, so hihn_paynum is both selected and written only when the
            // bill's bank_entry defines the extension field.
            boolean hwProperty = isHWProperty();
            DynamicObject[] journals = BusinessDataServiceHelper.load(BANK_JOURNAL,
                    "id,accountbank,currency,sourcebilltype,sourcebillnumber,sourcebillid,bookdate,bizdate,"
                            + "description,settlementtype,settlementnumber,debitamount,creditamount,pddate,avddate,"
                            + "preparationdate,createtime,source,cashier,feepayer" + (hwProperty ? ",hihn_paynum" : ""),
                    filters, "bookdate");
            // Voucher data is fetched in one batch for every loaded journal, including those
            // skipped below as already present.
            Map<Object, String[]> vouchers = getBankJournalVoucher(journals);
            DynamicObjectCollection entries = balanceAdjust.getDynamicObjectCollection("bank_entry");
            Set<Long> existIds = entryIds(entries, "bankbillid");
            for (DynamicObject journal : journals) {
                if (!existIds.add(journal.getLong("id"))) {
                    continue;
                }
                // vouchers.get returns null for a journal with no resolvable voucher;
                // addJournalEntry then leaves the voucher columns unset.
                addJournalEntry(entries.addNew(), journal, vouchers.get(journal.getPkValue()), hwProperty);
                // On the journal side, a debit counts as company-received and a credit as
                // company-paid, the reverse of the statement side.
                gotAmt = gotAmt.add(journal.getBigDecimal("debitamount"));
                payedAmt = payedAmt.add(journal.getBigDecimal("creditamount"));
            }
            balanceAdjust.set("statmntbalamt", startBalance);
            balanceAdjust.set("entprgotamt", gotAmt);
            balanceAdjust.set("entprpayedamt", payedAmt);
            // Example: statement balance 800, debits 200 and credits 50 give adjuststatementamt
            // 800 + 200 - 50 = 950.
            balanceAdjust.set("adjuststatementamt", startBalance.add(gotAmt).subtract(payedAmt));
        }
        // An entityName matching neither key leaves the bill unchanged.
        return balanceAdjust;
    }

    /**
     * 设置调整后余额的差额 diffamt（调整后日记账余额 - 调整后对账单余额）和账户开户行的银行类别 bankcgsetting
     */
    public static void setDiffAndBankCg(DynamicObject balanceAdjust) {
        // Example: adjusted journal 1200 and adjusted statement 950 give diffamt 250; equal sides
        // give 0.
        BigDecimal diff = balanceAdjust.getBigDecimal("adjustjournalamt")
                .subtract(balanceAdjust.getBigDecimal("adjuststatementamt"));
        balanceAdjust.set("diffamt", diff);
        // Takes the id from the loaded bankaccount object through DynamicObjectHelper.getPk. It
        // falls back to the raw bankaccount_id value when that gives 0. With neither,
        // bankcgsetting is left as it was.
        long accountBankId = DynamicObjectHelper.getPk(balanceAdjust, "bankaccount");
        if (accountBankId == 0L) {
            accountBankId = balanceAdjust.getLong("bankaccount_id");
        }
        if (accountBankId == 0L) {
            return;
        }
        DynamicObject account = QueryServiceHelper.queryOne("bd_accountbanks", "id,bank.bank_cate.id as bankcate",
                new QFilter[] {new QFilter("id", "=", accountBankId)});
        // Sets bankcgsetting only when the account is found and its bank has a category. In that
        // case the bd_bankcgsetting key and the category id are passed to
        // DynamicObjectHelper.wapDynamic, and its result is stored.
        if (account != null && account.getLong("bankcate") != 0L) {
            balanceAdjust.set("bankcgsetting", DynamicObjectHelper.wapDynamic("bd_bankcgsetting",
                    account.getLong("bankcate")));
        }
    }

    /**
     * 银行日记账对应的凭证信息：日记账主键 -> [凭证主键, 凭证号, 业务单据编号, 凭证字, 凭证批次号]
     */
    public static Map<Object, String[]> getBankJournalVoucher(DynamicObject[] journals) {
        Map<Object, String[]> result = new HashMap<>();
        // Null or empty input gives an empty map.
        if (journals == null || journals.length == 0) {
            return result;
        }
        Set<Long> sourceBillIds = new HashSet<>();
        // A journal whose source is gl_voucher already holds the voucher id as sourcebillid. Any
        // other journal's source bill must be traced to a voucher through the tracker.
        for (DynamicObject journal : journals) {
            if (!"gl_voucher".equals(journal.getString("sourcebilltype"))) {
                sourceBillIds.add(journal.getLong("sourcebillid"));
            }
        }
        Map<Long, Long> billVoucher = new HashMap<>();
        if (!sourceBillIds.isEmpty()) {
            // ai_daptracker links a source bill id to a voucher id. If several rows share a source
            // bill, the last one read overwrites the rest.
            DynamicObjectCollection daps = QueryServiceHelper.query("ai_daptracker", "sourcebillid,voucherid",
                    new QFilter[] {new QFilter("sourcebillid", "in", sourceBillIds)});
            for (DynamicObject dap : daps) {
                billVoucher.put(dap.getLong("sourcebillid"), dap.getLong("voucherid"));
            }
        }
        Map<Long, Long> journalVoucher = new HashMap<>();
        for (DynamicObject journal : journals) {
            long sourceBillId = journal.getLong("sourcebillid");
            // Example: a gl_voucher journal with sourcebillid 9 uses voucher 9. A journal from
            // another bill with sourcebillid 5 uses the voucher the tracker gave for bill 5, or
            // none.
            Long voucherId = "gl_voucher".equals(journal.getString("sourcebilltype")) ? Long.valueOf(sourceBillId)
                    : billVoucher.get(sourceBillId);
            // Null or zero voucher ids are dropped, so those journals get no entry in the result.
            if (voucherId != null && voucherId != 0L) {
                journalVoucher.put(journal.getLong("id"), voucherId);
            }
        }
        // Each distinct voucher id is loaded once from the cache. The load is skipped entirely
        // when no journal resolved to a voucher.
        Map<Object, DynamicObject> vouchers = journalVoucher.isEmpty() ? new HashMap<>()
                : BusinessDataServiceHelper.loadFromCache(new HashSet<>(journalVoucher.values()).toArray(),
                        "gl_voucher");
        for (DynamicObject journal : journals) {
            Long voucherId = journalVoucher.get(journal.getLong("id"));
            DynamicObject voucher = voucherId == null ? null : vouchers.get(voucherId);
            // Journals whose voucher could not be loaded are left out of the result.
            if (voucher == null) {
                continue;
            }
            DynamicObject voucherType = voucher.getDynamicObject("vouchertype");
            // addJournalEntry reads indexes 1 to 4 by position, so the order must stay as built
            // here. Index 3 is null when the voucher has no type, and index 4 is null when the
            // voucher lacks the batch number field.
            result.put(journal.getPkValue(), new String[] {String.valueOf(voucherId), voucher.getString("billno"),
                    journal.getString("sourcebillnumber"),
                    voucherType == null ? null : CasHelper.getLocalValue(voucherType, "name"),
                    voucher.containsProperty(HW_VOUCHER_BATCH_NUM)
                            ? voucher.getString(HW_VOUCHER_BATCH_NUM) : null});
        }
        return result;
    }

    /**
     * 余额调节表的日记账分录是否扩展了凭证批次号字段
     */
    public static boolean isHWProperty() {
        // Checks the metadata of bank_entry in cas_balanceadjust, not the voucher.
        // getBankJournalVoucher tests each voucher object separately for the same field name.
        return EntityMetadataCache.getDataEntityType(ENTITY).getEntryType("bank_entry").getProperties()
                .containsKey(HW_VOUCHER_BATCH_NUM);
    }

    /**
     * Copies one statement into an enter_entry row. Text columns pass through blank, which stores
     * a single space in place of an empty value. billid is the id entryIds reads to skip this
     * statement on later calls.
     */
    private static void addStatementEntry(DynamicObject entry, DynamicObject statement) {
        entry.set("sourcetype", BANK_STATEMENT);
        entry.set("billid", statement.getLong("id"));
        entry.set("enter_description", blank(statement.getString("description")));
        DynamicObject settleType = statement.getDynamicObject("settlementtype");
        // A missing settlement type also stores a single space, the same as blank gives for an
        // empty name.
        entry.set("enter_settletype", settleType == null ? " " : blank(CasHelper.getLocalValue(settleType, "name")));
        entry.set("enter_settlenumber", blank(statement.getString("settlementnumber")));
        entry.set("enter_bizdate", statement.getDate("bizdate"));
        entry.set("enter_debitamount", statement.getBigDecimal("debitamount"));
        entry.set("enter_creditamount", statement.getBigDecimal("creditamount"));
        entry.set("ratesdate", statement.get("ratesdate"));
        entry.set("bankvouvherno", blank(statement.getString("bankvouvherno")));
        entry.set("tradenumber", blank(statement.getString("tradenumber")));
        entry.set("source", blank(statement.getString("source")));
        entry.set("balanceamt", statement.getBigDecimal("balanceamt"));
    }

    /**
     * Copies one journal into a bank_entry row. bankbillid is the id entryIds reads to skip this
     * journal on later calls.
     */
    private static void addJournalEntry(DynamicObject entry, DynamicObject journal, String[] voucherInfo,
            boolean hwProperty) {
        DynamicObject accountBank = journal.getDynamicObject("accountbank");
        // The row's org is the opening org of the journal's bank account, or null when the journal
        // has no account.
        entry.set("bank_org", accountBank == null ? null : accountBank.getDynamicObject("openorg"));
        entry.set("banksourcetype", BANK_JOURNAL);
        entry.set("bankbillid", journal.getLong("id"));
        entry.set("bank_bookdate", journal.getDate("bookdate"));
        entry.set("bank_bizdate", journal.getDate("bizdate"));
        entry.set("bank_description", blank(journal.getString("description")));
        // Without voucher info, the voucher type, voucher number and bill number columns are not
        // set at all.
        if (voucherInfo != null) {
            entry.set("bank_vouchertype", blank(voucherInfo[3]));
            entry.set("bank_vouchernumber", blank(voucherInfo[1]));
            entry.set("bank_billnumber", blank(voucherInfo[2]));
        }
        // gl_voucher and other non-cashier source types get an empty name here.
        entry.set("bank_billtype", SourceBillTypeEnum.getName(journal.getString("sourcebilltype")));
        DynamicObject settleType = journal.getDynamicObject("settlementtype");
        entry.set("bank_settletype", settleType == null ? " " : blank(CasHelper.getLocalValue(settleType, "name")));
        entry.set("bank_settlenumber", blank(journal.getString("settlementnumber")));
        entry.set("bank_debitamount", journal.getBigDecimal("debitamount"));
        entry.set("bank_creditamount", journal.getBigDecimal("creditamount"));
        entry.set("pddate", journal.get("pddate"));
        entry.set("avddate", journal.get("avddate"));
        entry.set("preparationdate", journal.get("preparationdate"));
        entry.set("sysdate", journal.get("createtime"));
        entry.set("banksource", blank(journal.getString("source")));
        DynamicObject cashier = journal.getDynamicObject("cashier");
        entry.set("cashier", cashier == null ? " " : blank(CasHelper.getLocalValue(cashier, "name")));
        entry.set("feepayer", blank(journal.getString("feepayer")));
        // Only written when the extension exists. The batch number becomes a single space when
        // there is no voucher info or the voucher lacks the field.
        if (hwProperty) {
            entry.set(HW_VOUCHER_BATCH_NUM, voucherInfo == null ? " " : blank(voucherInfo[4]));
            entry.set("hihn_paynum", blank(journal.getString("hihn_paynum")));
        }
    }

    /**
     * Collects the source ids already present in the entry rows; adJustAmount adds to this set as
     * it goes.
     */
    private static Set<Long> entryIds(Collection<DynamicObject> entries, String idField) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject entry : entries) {
            ids.add(entry.getLong(idField));
        }
        return ids;
    }

    /**
     * Matches bills in submitted or audited status only.
     */
    private static QFilter submittedFilter() {
        return new QFilter("billstatus", "in",
                new String[] {BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue()});
    }

    /**
     * CasHelper.isEmpty decides emptiness; an empty value becomes a single space.
     */
    private static String blank(String value) {
        return CasHelper.isEmpty(value) ? " " : value;
    }

    /**
     * Uses the default time zone from Calendar.getInstance. Any time on day 30 becomes
     * 23:59:59.999 on day 30.
     */
    private static Date endOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTime();
    }
}
