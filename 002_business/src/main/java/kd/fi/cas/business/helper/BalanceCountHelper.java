/*
 * Works out cash and bank balances for a fund balance report by adding opening balances kept in
 * cas_journalbalance to the net movement of journal or bank statement lines over a date range. The
 * single-account methods return one BigDecimal. The batch methods fill maps that the caller passes
 * in, keyed by "org-account-currency" or "account-currency" id strings. getMapKey,
 * getAcountCurrByOrgs and getAccountKey build keys in the same hyphen format, which lets
 * getJournalMapByOrg match grouped journal sums against a set of allowed keys. Every aggregate is
 * a groupBy-sum on a queried DataSet whose rows are then read into the result; the logger is the
 * only shared state.
 */
package kd.fi.cas.business.helper;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * 资金余额表工具类
 */
public class BalanceCountHelper {
    private static final Log logger = LogFactory.getLog(BalanceCountHelper.class);

    /**
     * Adds two amounts to the journalbalamt passed in: first the bank opening rows of type "2" for
     * this org, period, account and currency, then the net debit minus credit of bank journal
     * lines from the period's begin date through the whole of endDate. Example: journalbalamt 0,
     * opening 1000, debits 500, credits 200 gives 0 + 1000 + 300 = 1300. period must be non-null
     * because its key and begin date are read.
     */
    public static BigDecimal getJournalBalamt(BigDecimal journalbalamt, DynamicObject period, Long orgId, Object accountId, Object currencyId, Date endDate) {
        QFilter[] journalBalFilters = new QFilter[]{//
                new QFilter("org", QCP.equals, orgId),//
                new QFilter("period", QCP.equals, period.getPkValue()),//
                new QFilter("accountbank", QCP.equals, accountId),//
                new QFilter("currency", QCP.equals, currencyId),//
                new QFilter("type", QCP.equals, "2")};//
        logger.info("----->>> BalanceCountHelper.getJournalBalamt(),journalBalFilters={}", JSON.toJSONString(journalBalFilters));
        DynamicObject[] journalBal = BusinessDataServiceHelper.load("cas_journalbalance",
                "id, monthstart", journalBalFilters);// 日记账期初
        if (journalBal.length > 0) {
            for (int i = 0; i < journalBal.length; i++) {
                journalbalamt = journalbalamt.add(journalBal[i].getBigDecimal("monthstart"));
            }
        }

        // 直接移除时分秒
        Date date = DateUtils.getDataFormat(endDate,true);

        // The upper bound is the day after the time-stripped endDate, used with less_than, so
        // lines at any time on endDate are counted. For example, an endDate of the 10th at 15:30
        // becomes the 10th at 00:00, and the bound is the 11th at 00:00.
        QFilter journalFilter = new QFilter("org", QCP.equals, orgId)
                .and(new QFilter("accountbank", QCP.equals, accountId))
                .and(new QFilter("currency", QCP.equals, currencyId))
                .and(new QFilter("bookdate", QCP.large_equals, period.getDate("begindate")))
                .and(new QFilter("bookdate", QCP.less_than, DateUtils.getNextDay(date, 1)));
        // Leaves out journal lines whose period is 0, so only lines tied to a period are summed.
        // The result of and is not reassigned, so this filter only applies if and adds to
        // journalFilter itself.
        journalFilter.and(new QFilter("period", QCP.not_equals, 0L));

        QFilter[] journalFilters = new QFilter[]{journalFilter};
        logger.info("----->>> BalanceCountHelper.getJournalBalamt(),journalFilters={}", JSON.toJSONString(journalFilters));

        // The constant "1 as group" puts every matching line in one group, so the sum yields at
        // most one row. When nothing matches there are no rows and the amount is returned
        // unchanged. try-with-resources closes both DataSets even if reading fails.
        try (DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(AcctBalanceHelper.class.getName() + ".bankjournal", "cas_bankjournal",
                "1 as group,debitamount-creditamount as factamt", journalFilters, null);
             DataSet finalJournalDataSet = balanceRawDataSet.groupBy(new String[]{"group"}).sum("factamt").finish()) {// 使用groupBy，获取到日记账业务数据
            Iterator<Row> iterator = finalJournalDataSet.iterator();
            while (iterator.hasNext()) {
                BigDecimal journalSum = iterator.next().getBigDecimal("factamt");
                journalbalamt = journalbalamt.add(journalSum);
                logger.info("=======日记账业务数据金额：" + journalSum);
            }
        }
        return journalbalamt;
    }

    /**
     * 获取区间银行日记账业务数据合计
     * @param orgId 组织ID
     * @param accountId 银行账户ID
     * @param currencyId 币种ID
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @return BigDecimal 日记账金额
     */
    public static BigDecimal getJournalBalaByBalanceModel(Long orgId, Object accountId, Object currencyId, Date startDate, Date endDate) {
        // Starts at zero and loads no opening balance, so the result is only the net debit minus
        // credit movement. startDate is used as given, without its time stripped, while endDate is
        // truncated and widened to the next day.
        BigDecimal journalbalamt = BigDecimal.ZERO;

        // 直接移除时分秒
        Date date = DateUtils.getDataFormat(endDate,true);

        // 获取区间日记账业务数据
        QFilter journalFilter = new QFilter("org", QCP.equals, orgId)
                .and(new QFilter("accountbank", QCP.equals, accountId))
                .and(new QFilter("currency", QCP.equals, currencyId))
                .and(new QFilter("bookdate", QCP.large_equals, startDate))
                .and(new QFilter("bookdate", QCP.less_than, DateUtils.getNextDay(date, 1)));
        // Same exclusion of period-0 lines as in getJournalBalamt.
        journalFilter.and(new QFilter("period", QCP.not_equals, 0L));

        QFilter[] journalFilters = new QFilter[]{journalFilter};

        // Single-group sum as above. No match leaves the result at zero.
        try (DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(AcctBalanceHelper.class.getName() + ".bankjournal", "cas_bankjournal",
                "1 as group,debitamount-creditamount as factamt", journalFilters, null);
             DataSet finalJournalDataSet = balanceRawDataSet.groupBy(new String[]{"group"}).sum("factamt").finish()) {// 使用groupBy，获取到日记账业务数据
            Iterator<Row> iterator = finalJournalDataSet.iterator();
            while (iterator.hasNext()) {
                BigDecimal journalSum = iterator.next().getBigDecimal("factamt");
                journalbalamt = journalbalamt.add(journalSum);
                logger.info("=======日记账业务数据金额：" + journalSum);
            }
        }
        return journalbalamt;
    }

    /**
     * Cash version of getJournalBalamt. It adds opening rows of type "1" matched on accountcash,
     * then cash journal lines. Neither query filters on org, and the journal query does not
     * exclude period-0 lines.
     */
    public static BigDecimal getCashBalamt(BigDecimal journalbalamt, DynamicObject period, Object accountId, Object currencyId, Date endDate) {
        QFilter[] journalBalFilters = new QFilter[]{//
                new QFilter("period", QCP.equals, period.getPkValue()),//
                new QFilter("accountcash", QCP.equals, accountId),//
                new QFilter("currency", QCP.equals, currencyId),//
                new QFilter("type", QCP.equals, "1")};//
        DynamicObject[] journalCashBal = BusinessDataServiceHelper.load("cas_journalbalance",
                "id, monthstart", journalBalFilters);// 现金日记账期初数据
        if (journalCashBal.length > 0) {
            for (int i = 0; i < journalCashBal.length; i++) {
                journalbalamt = journalbalamt.add(journalCashBal[i].getBigDecimal("monthstart"));
            }
        }

        // The end bound is endDate itself, inclusive, with no time stripping or next-day step. So
        // how many lines on endDate are included depends on the time carried by endDate.
        QFilter[] journalFilters = new QFilter[]{//
                new QFilter("accountcash", QCP.equals, accountId),
                new QFilter("currency", QCP.equals, currencyId),//
                new QFilter("bookdate", QCP.large_equals, period.getDate("begindate")),
                new QFilter("bookdate", QCP.less_equals, endDate)//日期小于等于
        };

        // Net debit minus credit of the matching cash journal lines, summed into one row.
        try (DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(AcctBalanceHelper.class.getName() + ".cashjournal", "cas_cashjournal",
                "1 as group,debitamount-creditamount as factamt", journalFilters, null);
             DataSet finalJournalDataSet = balanceRawDataSet.groupBy(new String[]{"group"}).sum("factamt").finish()) {// 使用groupBy，获取到日记账业务数据
            Iterator<Row> iterator = finalJournalDataSet.iterator();
            while (iterator.hasNext()) {
                BigDecimal journalSum = iterator.next().getBigDecimal("factamt");
                journalbalamt = journalbalamt.add(journalSum);
                logger.info("=======现金日记账业务数据金额：" + journalSum);
            }
        }
        return journalbalamt;
    }

    /**
     * Net cash journal movement for one org, account and currency between two dates, with no
     * opening balance. Both dates lose their time, and the end is widened to the next day.
     * Example: a start of the 1st at 09:00 and an end of the 31st at 18:00 cover the 1st at 00:00
     * up to, but not including, the next day after the 31st.
     */
    public static BigDecimal getCashBalance(Long orgId, Object accountId, Object currencyId, Date startDate, Date endDate) {
        BigDecimal journalbalamt = BigDecimal.ZERO;
        Date sDate = DateUtils.getDataFormat(startDate,true);
        Date eDate = DateUtils.getDataFormat(endDate,true);
        QFilter[] journalFilters = new QFilter[]{//
                new QFilter("org", QCP.equals, orgId),//
                new QFilter("accountcash", QCP.equals, accountId),//
                new QFilter("currency", QCP.equals, currencyId),//
                new QFilter("bookdate", QCP.large_equals, sDate),
                new QFilter("bookdate", QCP.less_than, DateUtils.getNextDay(eDate, 1))//日期小于
        };

        try (DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(AcctBalanceHelper.class.getName() + ".cashjournal", "cas_cashjournal",
                "1 as group,debitamount-creditamount as factamt", journalFilters, null);
             DataSet finalJournalDataSet = balanceRawDataSet.groupBy(new String[]{"group"}).sum("factamt").finish()) {// 使用groupBy，获取到日记账业务数据
            Iterator<Row> iterator = finalJournalDataSet.iterator();
            while (iterator.hasNext()) {
                BigDecimal journalSum = iterator.next().getBigDecimal("factamt");
                journalbalamt = journalbalamt.add(journalSum);
                logger.info("=======现金日记账业务数据金额：" + journalSum);
            }
        }
        return journalbalamt;
    }

    /**
     * Net movement of bank statement lines for an account and currency, computed as creditamount
     * minus debitamount, the opposite sign from the journal methods. It keeps only lines with
     * isbank "1", per the existing comment, and lines with a non-zero period. There is no org
     * filter and no opening balance, and zero is returned when nothing matches.
     */
    public static BigDecimal getStateBalance(Long accountId, Long currencyId, Date startDate, Date endDate) {
        BigDecimal statmntbalamt = BigDecimal.ZERO;

        // 直接移除时分秒
        Date date = DateUtils.getDataFormat(endDate,true);

        QFilter[] statmntFilters = new QFilter[]{//
                new QFilter("accountbank", QCP.equals, accountId),//
                new QFilter("currency", QCP.equals, currencyId),//
                new QFilter("bizdate", QCP.large_equals, startDate),//
                new QFilter("bizdate",QCP.less_than, DateUtils.getNextDay(date,1)),
                new QFilter("isbank", QCP.equals, "1"),//排除线下对账
                new QFilter("period", QCP.not_equals, 0L)};

        try (DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(AcctBalanceHelper.class.getName() + ".bankstatement", "cas_bankstatement",
                "1 as group,creditamount-debitamount as factamt", statmntFilters, null);
             DataSet finalJournalDataSet = balanceRawDataSet.groupBy(new String[]{"group"}).sum("factamt").finish()) {// 直接使用group,对账单业务数据求和
            Iterator<Row> iterator = finalJournalDataSet.iterator();
            while (iterator.hasNext()) {
                statmntbalamt = statmntbalamt.add(iterator.next().getBigDecimal("factamt"));
            }
        }
        return statmntbalamt;
    }

    /**
     * Same statement query as getStateBalance, but the start is the period's begin date and the
     * sum is added to the statmntbalamt passed in. No opening amount is loaded here, so the caller
     * supplies it in statmntbalamt.
     */
    public static BigDecimal getStatmntBalamt(BigDecimal statmntbalamt, DynamicObject period, Object accountId, Object currencyId, Date endDate) {
        Date startDate = period.getDate("begindate");

        // 直接移除时分秒
        Date date = DateUtils.getDataFormat(endDate,true);

        QFilter[] statmntFilters = new QFilter[]{//
                new QFilter("accountbank", QCP.equals, accountId),//
                new QFilter("currency", QCP.equals, currencyId),//
                new QFilter("bizdate", QCP.large_equals, startDate),//
                new QFilter("bizdate",QCP.less_than, DateUtils.getNextDay(date,1)),
                new QFilter("isbank", QCP.equals, "1"),//排除线下对账
                new QFilter("period", QCP.not_equals, 0L)};

        try (DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(AcctBalanceHelper.class.getName() + ".bankstatement", "cas_bankstatement",
                "1 as group,creditamount-debitamount as factamt", statmntFilters, null);
             DataSet finalJournalDataSet = balanceRawDataSet.groupBy(new String[]{"group"}).sum("factamt").finish()) {// 直接使用group,对账单业务数据求和
            Iterator<Row> iterator = finalJournalDataSet.iterator();
            while (iterator.hasNext()) {
                statmntbalamt = statmntbalamt.add(iterator.next().getBigDecimal("factamt"));
            }
        }
        return statmntbalamt;
    }

    /**
     * Fills statmMap with the net statement movement (credit minus debit) for each account and
     * currency in acountCurrByOrgs, counting only lines with isvalid and isbank set to "1".
     * endDate is not time-stripped here before the next-day bound. The existing map entries for
     * the same key are replaced, not added to.
     */
    public static void getStatemMapByOrg(Map<String, BigDecimal> statmMap, DynamicObject period, Date endDate, Set<Long> acountCurrByOrgs) {
        QFilter journalFilters = new QFilter("accountbank", QCP.in, acountCurrByOrgs)
                .and(new QFilter("bizdate", QCP.less_than, DateUtils.getNextDay(endDate, 1)))
                .and(new QFilter("isvalid", QCP.equals, "1"))
                .and(new QFilter("isbank", QCP.equals, "1"));
        // With a null period there is no lower date bound, so every statement line before the end
        // bound is summed.
        if (period != null) {
            journalFilters.and(new QFilter("bizdate", ">=", period.getDate("begindate")));
        }

        try (DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(AcctBalanceHelper.class.getName() + ".statm", "cas_bankstatement",
                "org as orgid,accountbank as accoutid,currency as cuid,creditamount-debitamount as factamt", new QFilter[]{journalFilters}, null);
             DataSet finalStatmDataSet = balanceRawDataSet.groupBy(new String[]{"orgid", "accoutid", "cuid"}).sum("factamt").finish()) {
            Iterator<Row> iterator = finalStatmDataSet.iterator();
            while (iterator.hasNext()) {
                Row next = iterator.next();
                BigDecimal statemSum = next.getBigDecimal("factamt");
                // The grouping includes orgid but the key does not. Two groups that differ only by
                // org therefore land on the same key, and the one read last is kept.
                String key = next.getString("accoutid") + '-' + next.getString("cuid");
                statmMap.put(key, statemSum);
            }
        }
    }

    /**
     * Loads the initial balances from the bank entries of cas_cashmgtinit into journalMap for the
     * given accounts. With isJournal true it sums the journal balance per org, account and
     * currency under "org-account-currency" keys. With isJournal false it sums the statement
     * balance per account and currency across all orgs under "account-currency" keys. Example:
     * statement balances of 100 and 50 for one account and currency in two orgs give that key 150.
     */
    public static void getJournalInit(Map<String, BigDecimal> journalMap, Set<Long> accounts, boolean isJournal) {
        // An empty account set returns at once, so no IN query is built from it and journalMap is
        // left untouched.
        if (accounts.size() == 0) {
            return;
        }

        String sumAmount = isJournal ? "journal" : "statm";

        QFilter initFilters = new QFilter("entrybank.bank_accountbank", QCP.in, accounts);

        try (DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(AcctBalanceHelper.class.getName() + ".bankjournal", "cas_cashmgtinit",
                "org,entrybank.bank_accountbank as accoutid,entrybank.bank_currency as cuid, entrybank.bank_journalbalance as journal," +
                        "entrybank.bank_statementbalance as statm", new QFilter[]{initFilters}, null);
             DataSet finalJournalDataSet = balanceRawDataSet.groupBy(isJournal ? new String[]{"org", "accoutid", "cuid"} : new String[]{"accoutid", "cuid"}).sum(sumAmount).finish()) {
            Iterator<Row> iterator = finalJournalDataSet.iterator();
            while (iterator.hasNext()) {
                Row next = iterator.next();
                BigDecimal journalSum = next.getBigDecimal(sumAmount);
                String key = next.getString("accoutid") + '-' + next.getString("cuid");
                if (isJournal) {
                    key = next.getString("org") + '-' + key;
                }
                journalMap.put(key, journalSum);
            }
        }
    }

    /**
     * Maps each bank opening row of type "2" for this org and period to its monthstart, keyed by
     * getMapKey. A null period is logged and yields an empty map. If two rows share a key, the
     * later one read replaces the earlier.
     */
    public static Map<String, BigDecimal> getJournalBalance(Long orgId, DynamicObject period) {
        Map<String, BigDecimal> journalBalanceMap = new HashMap<>();
        if (period == null) {
            logger.error("BalanceCountHelper#getJournalBalance period is null. orgId:{}", orgId);
            return journalBalanceMap;
        }
        QFilter filter = new QFilter("org", QCP.equals, orgId)//
                .and(new QFilter("period", QCP.equals, period.getPkValue()))//
                .and(new QFilter("type", QCP.equals, "2"));

        DynamicObject[] journalBals = BusinessDataServiceHelper.load(
                "cas_journalbalance", "id, org,accountbank,currency,monthstart", new QFilter[]{filter});

        if (journalBals != null && journalBals.length > 0) {
            for (DynamicObject journalBal : journalBals) {
                String key = getMapKey(
                        journalBal.getDynamicObject("org")
                        , journalBal.getDynamicObject("accountbank")
                        , journalBal.getDynamicObject("currency"));
                // getMapKey returns "" when the org, account or currency reference is missing, so
                // such rows are left out of the map.
                if (!CasHelper.isEmpty(key)) {
                    journalBalanceMap.put(key, journalBal.getBigDecimal("monthstart"));
                }
            }
        }
        return journalBalanceMap;
    }

    /**
     * Cash counterpart of getJournalBalance. It reads opening rows of type "1" and builds keys
     * from accountcash instead of accountbank.
     */
    public static Map<String, BigDecimal> getCashBalance(Long orgId, DynamicObject period) {
        Map<String, BigDecimal> journalBalanceMap = new HashMap<>();
        if (period == null) {
            logger.error("BalanceCountHelper#getCashBalance period is null. orgId:{}", orgId);
            return journalBalanceMap;
        }
        QFilter filter = new QFilter("org", QCP.equals, orgId)//
                .and(new QFilter("period", QCP.equals, period.getPkValue()))//
                .and(new QFilter("type", QCP.equals, "1"));
        DynamicObject[] journalBals = BusinessDataServiceHelper.load(
                "cas_journalbalance", "id, org,accountcash,currency,monthstart", new QFilter[]{filter});

        if (journalBals != null && journalBals.length > 0) {
            for (DynamicObject journalBal : journalBals) {
                String key = getMapKey(
                        journalBal.getDynamicObject("org")
                        , journalBal.getDynamicObject("accountcash")
                        , journalBal.getDynamicObject("currency"));
                if (!CasHelper.isEmpty(key)) {
                    journalBalanceMap.put(key, journalBal.getBigDecimal("monthstart"));
                }
            }
        }
        return journalBalanceMap;
    }

    /**
     * Returns the monthstart of the first type "3" opening row for this org, account, currency and
     * period, ordered by period with a limit of one. It returns zero when there is no such row.
     * period must be non-null.
     */
    public static BigDecimal getStatemMonthStart(Long orgId, Long accountId, Long currencyId, DynamicObject period) {
        QFilter filter = new QFilter("org", QCP.equals, orgId)//
                .and(new QFilter("accountbank", QCP.equals, accountId))//
                .and(new QFilter("currency", QCP.equals, currencyId))//
                .and(new QFilter("period", QCP.equals, period.getPkValue()))//
                .and(new QFilter("type", QCP.equals, "3"));
        DynamicObjectCollection journalBals = QueryServiceHelper.query("cas_journalbalance",
                "id, org,accountbank,currency,monthstart", new QFilter[]{filter}, "period", 1);

        if (journalBals != null && journalBals.size() > 0) {
            return journalBals.get(0).getBigDecimal("monthstart");
        }
        return BigDecimal.ZERO;
    }

    /**
     * Runs the same type "3" query as getStatemMonthStart and reports only whether a row was
     * found, without reading its amount.
     */
    public static Boolean isExistBalnce(Long orgId, Long accountId, Long currencyId, DynamicObject period) {
        QFilter filter = new QFilter("org", QCP.equals, orgId)//
                .and(new QFilter("accountbank", QCP.equals, accountId))//
                .and(new QFilter("currency", QCP.equals, currencyId))//
                .and(new QFilter("period", QCP.equals, period.getPkValue()))//
                .and(new QFilter("type", QCP.equals, "3"));
        DynamicObjectCollection journalBals = QueryServiceHelper.query("cas_journalbalance",
                "id, org,accountbank,currency,monthstart", new QFilter[]{filter}, "period", 1);

        if (EmptyUtil.isEmpty(journalBals) || journalBals.size() == 0) {
            return false;
        }

        return true;
    }

    /**
     * Joins the three id values as "org-account-currency", the key format used by
     * getJournalMapByOrg and getAcountCurrByOrgs. It returns "" unless all three objects pass
     * CasHelper.isNotEmpty.
     */
    public static String getMapKey(DynamicObject org, DynamicObject accountBank, DynamicObject currency){
        if (CasHelper.isNotEmpty(org) && CasHelper.isNotEmpty(accountBank) && CasHelper.isNotEmpty(currency)){
            return  org.getString("id") + '-' + accountBank.getString("id") + '-' + currency.getString("id");
        }
        return "";
    }

    /**
     * First copies the opening balances for the org and period into journalMap. Then, for each
     * org, account and currency group of bank journal lines from the period's begin date up to
     * endDate, it stores opening plus net movement, but only for keys in acountCurrByOrgs. Here
     * endDate is exclusive, with no next-day step. Keys that have an opening row but no journal
     * lines keep the bare opening amount, even if they are not in acountCurrByOrgs. period must be
     * non-null because its begin date is read.
     */
    public static void getJournalMapByOrg(Map<String, BigDecimal> journalMap, Long orgId, DynamicObject period, Date endDate, Set<String> acountCurrByOrgs) {
        // 已追加组织和结束时间的情况下的期初数据处理
        Map<String, BigDecimal> journalBalance = getJournalBalance(orgId, period);
        journalMap.putAll(journalBalance);

        QFilter journalFilters = new QFilter("org", QCP.equals, orgId)
                .and(new QFilter("bookdate", QCP.large_equals, period.getDate("begindate")))
                .and(new QFilter("bookdate", QCP.less_than, endDate));

        try (DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(
                AcctBalanceHelper.class.getName() + ".bankjournal"
                , "cas_bankjournal"
                , "org as orgid,accountbank as accoutid,currency as cuid,debitamount-creditamount as factamt"
                , new QFilter[]{journalFilters}, null);
             DataSet finalJournalDataSet = balanceRawDataSet.groupBy(new String[]{"orgid", "accoutid", "cuid"}).sum("factamt").finish()) {
            Iterator<Row> iterator = finalJournalDataSet.iterator();
            while (iterator.hasNext()) {
                Row next = iterator.next();
                BigDecimal journalSum = next.getBigDecimal("factamt");
                String key = next.getString("orgid") + '-' + next.getString("accoutid") + '-' + next.getString("cuid");
                // Journal groups whose key is not in acountCurrByOrgs are skipped, so only
                // accounts and currencies known for the org are reported. The set must use the
                // same "org-account-currency" format.
                if (!acountCurrByOrgs.contains(key)) {
                    continue;
                }
                // Example: an opening of 1000 under "1-10-5" plus a net movement of 300 stores
                // 1300. A group with no opening row stores only its movement.
                BigDecimal bigDecimal = journalBalance.get(key);
                if (bigDecimal != null) {
                    journalSum = bigDecimal.add(journalSum);
                }
                journalMap.put(key, journalSum);
            }
        }
    }

    /**
     * Builds "company-account-currency" keys from bd_accountbanks for the given orgs, one per
     * returned row. An account that comes back with several currencies therefore yields several
     * keys. Null or empty input returns null, not an empty set, so callers must check for null.
     */
    public static Set<String> getAcountCurrByOrgs(Set<Long> orgIds) {
        if (orgIds == null || orgIds.size() == 0) return null;
        Set<String> set = new HashSet<>();
        QFilter filter = new QFilter("org", QCP.in, orgIds);
        DynamicObjectCollection colls = QueryServiceHelper.query(
                "bd_accountbanks"
                , "id,company as orgid,currency.fbasedataid.id as currencyid"
                , new QFilter[]{filter});
        if (colls != null && colls.size() > 0) {
            colls.forEach(coll -> {
                set.add(coll.getString("orgid") + '-' + coll.getString("id") + '-' + coll.getString("currencyid"));
            });
        }
        return set;
    }

    /**
     * Builds "org-account-currency" keys using the given orgId for every row. It reads the
     * accountbankid and currencyid aliases that getAcctColl selects. Duplicate rows collapse in
     * the set.
     */
    public static Set<String> getAccountKey(String orgId, DynamicObjectCollection colls) {
        Set<String> set = new HashSet<>();
        // 组装组织ID+账户ID+币种ID
        colls.forEach(coll -> {
            set.add(orgId + '-' + coll.getString("accountbankid")
                    + '-' + coll.getString("currencyid"));
        });
        return set;
    }
    /**
     * Queries the bank accounts visible to the org through AccountBankHelper's filter. It
     * optionally narrows them to the given account ids and currencies, and a null or empty list
     * means no narrowing on that field. It returns rows under the aliases accountbankid, orgid,
     * currencyid and bankcgsetting.
     */
    public static DynamicObjectCollection getAcctColl(Long orgId, List<Long> acctIds, List<Long> currenyIds) {
        QFilter filter = AccountBankHelper.getAccountBankFilterByOrg(orgId);
        //查询涉及到的银行账号+币种
        if (acctIds != null && !acctIds.isEmpty()) {
            filter.and(new QFilter("id", QCP.in, acctIds));
        }
        if (currenyIds != null && !currenyIds.isEmpty()) {
            filter.and(new QFilter("currency.fbasedataid.id", QCP.in, currenyIds));
        }
        DynamicObjectCollection acctPlainColl = QueryServiceHelper.query("bd_accountbanks",
                "id as accountbankid,company as orgid,currency.fbasedataid.id as currencyid,bank.bank_cate.id as bankcgsetting",
                new QFilter[]{filter});
        return acctPlainColl;
    }
}
