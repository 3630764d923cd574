/*
 * Builds bank balance reconciliation bills (new cas_balanceadjust objects) for each organization
 * in orgList and collects them in adjustList; nothing here saves them. calc runs doCalc, which for
 * each organization picks usable bank accounts and reads the current period and the reconciliation
 * start period from cash and receivable initialization records. It then computes a journal balance
 * and a statement balance per organization-account-currency key. These come either from its own
 * grouped queries plus getStatmMap and calculateInitBalance, or from queryByBalanceModel when the
 * balance model is enabled. getAdjustList then turns unmatched statement and journal items into
 * entry rows and derives both adjusted balances. orgList and orgDynamic must be filled before
 * calc, and adjustList is appended to, never reset, across runs.
 */
package kd.fi.cas.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseMonthBalances;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.SourceBillTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.FinalCheckOutHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 * Instances keep per-run state in fields: orgList and orgDynamic are inputs, and adjustList keeps
 * growing with every calc call made on the same instance.
 */
public class BalanceCalculateService {
    /**
     * Shared logger; getAdjustList logs every computed balance at info level, and
     * queryByBalanceModel logs a failure here before rethrowing it.
     */
    private static final Log logger = LogFactory.getLog(BalanceCalculateService.class);

    /**
     * 余额计算服务
     */
    private BalanceCountService balanceCountService = new BalanceCountService();
    /**
     * Helper工具类
     */
    private FinalCheckOutHelper finalCheckOutHelper = FinalCheckOutHelper.getInstance();
    /**
     * 需要计算的组织
     */
    private List<Long> orgList;
    /**
     * 计算后的未达账项调节列表
     */
    private List<DynamicObject> adjustList = new ArrayList<>();
    /**
     * 组织与取账套会计期间之间的关系
     */
    private Map<Long, DynamicObject> orgDynamic = new HashMap<>(100);

    /**
     * Leaves orgList null, so calc throws IllegalStateException until setOrgList supplies
     * organizations.
     */
    public BalanceCalculateService() {
    }

    /**
     * 按给定组织构造计算服务
     */
    public BalanceCalculateService(List<Long> orgList) {
        // The list is kept by reference; duplicate ids in it are harmless because doCalc iterates
        // over a set built from it.
        this.orgList = orgList;
    }

    /**
     * 计算好银行余额调节表
     *
     * @return 计算好的未达账项
     */
    public List<DynamicObject> calc() {
        // doCalc appends to the adjustList field, so the returned list is that same object and
        // also holds bills from earlier calc runs on this instance.
        doCalc();
        return adjustList;
    }

    public void setOrgList(List<Long> orgList) {
        this.orgList = orgList;
    }

    public List<Long> getOrgList() {
        return orgList;
    }

    public void setOrgDynamic(Map<Long, DynamicObject> orgDynamic) {
        // Each value is the final-checkout record of an organization; doCalc passes it to
        // toCreateBalanceAdjust and, for closed accounts, reads its period.begindate, so every
        // organization in orgList should have an entry before calc.
        this.orgDynamic = orgDynamic;
    }

    public Map<Long, DynamicObject> getOrgDynamic() {
        return orgDynamic;
    }

    public List<DynamicObject> getAdjustList() {
        // Returns the live list, including the bills accumulated by every calc run so far.
        return adjustList;
    }

    public void setAdjustList(List<DynamicObject> adjustList) {
        // Replacing the list here decides where later calc runs append their bills.
        this.adjustList = adjustList;
    }

    /**
     * 按组织计算银行余额调节表
     */
    private void doCalc() {
        // orgList is required; this check fails before any query runs when the no-arg constructor
        // was used without setOrgList.
        if (orgList == null) {
            throw new IllegalStateException();
        }
        // Only non-virtual accounts created by one of the requested organizations are candidates;
        // acctstatus and closedate are loaded for the closed-account test further down.
        QFilter[] acctFilters = {new QFilter("createorg", "in", orgList), new QFilter("isvirtual", "=", "0")};
        DynamicObject[] accts =
                BusinessDataServiceHelper.load("bd_accountbanks", "id,currency,createorg,company,number, acctstatus, closedate", acctFilters);
        // Accounts are bucketed by their creating organization, so each pass of the organization
        // loop sees only its own accounts.
        Map<Long, List<DynamicObject>> createOrgAcctsMap =
                Arrays.stream(accts).collect(Collectors.groupingBy(acct -> acct.getLong("createorg.id")));

        // Read once per run; it decides whether balances come from the balance model service or
        // from the direct journal and statement queries below.
        boolean useBalanceModel = ExtendConfigHelper.useBalanceModel();
        // Collecting into a set drops duplicate ids, so each organization is processed at most
        // once per calc.
        for (Long orgId : orgList.stream().collect(Collectors.toSet())) {
            DynamicObject finalCheckout = orgDynamic.get(orgId);
            // Organizations whose final-checkout record does not qualify for a reconciliation are
            // skipped with no queries at all.
            Boolean checkBalance = finalCheckOutHelper.toCreateBalanceAdjust(finalCheckout);
            if (!checkBalance) {
                continue;
            }
            List<DynamicObject> accountbanks = createOrgAcctsMap.get(orgId);
            // No non-virtual account was created by this organization, so there is nothing to
            // reconcile.
            if (EmptyUtil.isEmpty(accountbanks)) {
                continue;
            }
            Map<Long, Set<Long>> orgAccsMap = new HashMap<>(10);
            Map<Long, Long> accOrg = new HashMap<>(10);
            Map<String, BigDecimal> curMonthStartMap = new HashMap<>(10);
            // 当前需要计算未达项调节表的所有可用银行账户,连自己也有
            Set<DynamicObject> bankAccts = new HashSet<>(16);
            // 关闭状态银行账户打上已关闭标签剔除计算未达账项
            for (DynamicObject acctbank : accountbanks) {
                // A closed account stays in the calculation only if its close date is on or after
                // the begin date of the checkout period; a closed account without a close date is
                // dropped. Example: period begins on the 1st and the account closed on the 15th,
                // so it is kept; closed in the prior month, so it is skipped.
                if ("closed".equals(acctbank.getString("acctstatus"))) {
                    Date closeDate = acctbank.getDate("closedate");
                    if (closeDate == null || EmptyUtil.isEmpty(closeDate)) {
                        continue;
                    }
                    //当前会计期间
                    DynamicObject currentPeriod = finalCheckout.getDynamicObject("period");
                    Date periodBeginDate = currentPeriod.getDate("begindate");
                    // 如果银行账户关闭日期不早于本期开始日期，则将该银行账户算入未达调节表
                    if (closeDate.getTime() < periodBeginDate.getTime()) {
                        continue;
                    }
                }
                // 如果账户数据有效，则放入账户集合
                bankAccts.add(acctbank);
                //按照组织分组。 key:组织id; value:ids
                Long createOrgId = acctbank.getDynamicObject("createorg").getLong("id");
                Long acctId = acctbank.getLong("id");
                // Fills orgAccsMap (creating org to account ids) and accOrg (account id back to
                // its creating org); because accounts were grouped by createorg above, every entry
                // here lands under orgId.
                Set<Long> acctSet = orgAccsMap.containsKey(createOrgId) ? orgAccsMap.get(createOrgId) : new HashSet<>();
                acctSet.add(acctId);
                orgAccsMap.put(createOrgId, acctSet);
                accOrg.put(acctId, createOrgId);
            }
            // Every account of this organization was filtered out as closed, so no bill can be
            // built.
            if (EmptyUtil.isEmpty(bankAccts)) {
                continue;
            }
            // key = orgId + "-" + accountbank+"-"+currencyid+"-"+periodid
            Map<String, BigDecimal> orgAccCurMap = new HashMap<>(10);
            // key = accbankid+'-'+currencyid
            Map<String, BigDecimal> accCurAllMap = new HashMap<>(10);
            // 组织—>当前期间
            Map<Long, Long> orgPeriodMap = new HashMap<>();
            // The four maps below are keyed by organization id and rebuilt for each organization:
            // current period id and end date come from finished cash initializations, receivable
            // period begin date and id from cas_rec_edc records.
            Map<Long, Date> orgPeriodEndDateMap = new HashMap<>(10);
            // 组织下银行账户对应的应收初始化的期初期间数据
            Map<Long, Date> recOrgStartPeriodData = new HashMap<>(10);
            // 组织下银行账户对应的应收初始化的期初期间ID
            Map<Long, Long> recPeriodIds = new HashMap<>(10);

            /**
             * 遍历每个拥有账户的财务组织
             */
            {
                // The bare block runs once per organization, and this continue ends the current
                // loop pass; since bankAccts is non-empty here, the set for orgId has already been
                // filled above.
                if (null == orgAccsMap.get(orgId)) {
                    continue;
                }
                Set<Long> acctIds = orgAccsMap.get(orgId);
                DynamicObject orgDt = null;
                //当前组织下，所有有权限权限的组织
                Set<Long> orgSet = AccountBankHelper.getUserOrgsByAccIds(acctIds.toArray());
                DynamicObject[] inits = BusinessDataServiceHelper.load("cas_cashmgtinit",
                        "org,isfinishinit,startperiod,currentperiod,entrybank.bank_journalbalance",
                        new QFilter[]{new QFilter("org", "in", orgSet)});
                if (EmptyUtil.isNoEmpty(inits)) {
                    //遍历所有组织
                    for (DynamicObject init : inits) {
                        Long orgID = init.getDynamicObject("org").getLong("id");
                        // orgDt is only set when orgId itself has a cash initialization record; it
                        // stays null otherwise, which makes getAdjustList return no bills for this
                        // organization.
                        if (orgId.compareTo(orgID) == 0) {
                            orgDt = init.getDynamicObject("org");
                        }
                        // Only a finished initialization that has both a start and a current
                        // period contributes the current period id and its end date.
                        if (init.getBoolean("isfinishinit")) {
                            DynamicObject startPeriod = init.getDynamicObject("startperiod");
                            DynamicObject currentPeriod = init.getDynamicObject("currentperiod");
                            if (startPeriod != null && currentPeriod != null) {
                                // 存储组织的当前期间ID及结束日期
                                orgPeriodMap.put(orgID, currentPeriod.getLong("id"));
                                orgPeriodEndDateMap.put(orgID, currentPeriod.getDate("enddate"));
                            }
                        }
                    }
                }
                // 获取应收初始化数据的期初部分数据
                DynamicObject[] recStartInits = BusinessDataServiceHelper.load("cas_rec_edc", "id, recperiod,org",
                        new QFilter[]{new QFilter("org", "in", orgSet)});
                // Records the begin date and id of each organization's receivable period; these
                // become the lower date bound and the opening period on the statement side. A
                // later record for the same organization overwrites an earlier one.
                if (EmptyUtil.isNoEmpty(recStartInits)) {
                    for (DynamicObject recStartInit : recStartInits) {
                        Long recOrgId = recStartInit.getDynamicObject("org").getLong("id");
                        DynamicObject recPeriod = recStartInit.getDynamicObject("recperiod");
                        recOrgStartPeriodData.put(recOrgId, recPeriod.getDate("begindate"));
                        recPeriodIds.put(recOrgId, recPeriod.getLong("id"));
                    }
                }
                // Null when orgId has no finished initialization; both grouped queries below then
                // store nothing, since they require curPeriodId.
                Long curPeriodId = orgPeriodMap.get(orgId);
                // Balance rows of type 2 serve as journal opening amounts here, while getStatmMap
                // reads type 3 rows for the statement side.
                QFilter[] qFilters = { new QFilter("accountbank", "in", acctIds), new QFilter("type", "=", "2") };

                try (DataSet journalBalances =
                        QueryServiceHelper.queryDataSet("entity_journalbalance", "cas_journalbalance",
                                "org,accountbank,period,currency,monthstart", qFilters, "")) {
                    // monthstart is summed per organization, account, period and currency, so
                    // several rows for one combination become one opening amount.
                    try (DataSet groupByDataSet = journalBalances
                            .groupBy(new String[] {"org", "accountbank", "period", "currency"}).sum("monthstart")
                            .finish()) {
                        groupByDataSet.forEach(row -> {
                            // Null dimensions are replaced by 0, so the rowPeriodId null checks
                            // below always pass and only curPeriodId can block a row.
                            Long orgID = row.get("org") == null ? Long.valueOf("0") : (Long) row.get("org");
                            Long rowAcctBankId = row.get("accountbank") == null ? Long.valueOf("0") : (Long) row.get("accountbank");
                            Long rowCurrencyId = row.get("currency") == null ? Long.valueOf("0") : (Long) row.get("currency");
                            Long rowPeriodId = row.get("period") == null ? Long.valueOf("0") : (Long) row.get("period");
                            BigDecimal monthStart = row.get("monthstart") == null ? BigDecimal.ZERO : (BigDecimal) row.get("monthstart");
                            // periodId is the current period of the row's own organization, or 0
                            // when that organization has no finished initialization.
                            Long periodId = (orgPeriodMap.get(orgID)) == null ? Long.valueOf("0") : orgPeriodMap.get(orgID);
                            if (null != rowPeriodId && null != curPeriodId) {
                                // A row is kept when it belongs to orgId's current period, or when
                                // it belongs to its own organization's current period and orgId's
                                // current period id is not lower. Example: curPeriodId 500, the
                                // row organization's period 480 and row period 480, so 500 >= 480
                                // and the row is stored under key org-acct-cur-480.
                                boolean tempBool = curPeriodId.compareTo(periodId) >= 0 && rowPeriodId.compareTo(periodId) == 0;
                                if (rowPeriodId.compareTo(curPeriodId) == 0 || tempBool) {
                                    curMonthStartMap.put(
                                            orgID + "-" + rowAcctBankId + "-" + rowCurrencyId + "-" + rowPeriodId, monthStart);
                                }
                            }
                        });
                    }
                }
                // 当前期间结束日期与对账期初日期
                Date date = DateUtils.getDataFormat(orgPeriodEndDateMap.get(orgId), true);
                // date is the end of orgId's current period and fistDate the begin date of its
                // receivable period; both go through DateUtils.getDataFormat with true before
                // serving as query bounds.
                Date fistDate = DateUtils.getDataFormat(recOrgStartPeriodData.get(orgId), true);
                // 日记账截至当前期间结束日的发生额
                QFilter journalFilters =
                        new QFilter("accountbank", "in", acctIds).and(new QFilter("bookdate", "<", DateUtils.getNextDay(date, 1)))
                                .and(new QFilter("period", "!=", 0L));
                // Movements are debit minus credit, summed per organization, account, period and
                // currency, for book dates before the day after the period end, which includes the
                // whole end day; rows with period 0 are excluded.
                try (DataSet bankJournals = QueryServiceHelper.queryDataSet("entity_bankjournal", "cas_bankjournal",
                        "org,accountbank,period,currency,debitamount-creditamount as factamt",
                        new QFilter[] { journalFilters }, null)) {
                    try (DataSet groupByDataSet =
                            bankJournals.groupBy(new String[] { "org", "accountbank", "period", "currency" }).sum("factamt")
                            .finish()) {
                        groupByDataSet.forEach(row -> {
                            Long orgID = row.get("org") == null ? Long.valueOf("0") : (Long) row.get("org");
                            Long rowAcctBankId = row.get("accountbank") == null ? Long.valueOf("0") : (Long) row.get("accountbank");
                            Long rowCurrencyId = row.get("currency") == null ? Long.valueOf("0") : (Long) row.get("currency");
                            Long rowPeriodId = row.get("period") == null ? Long.valueOf("0") : (Long) row.get("period");
                                BigDecimal actAmt = row.get("factamt") == null ? BigDecimal.ZERO : (BigDecimal) row.get("factamt");
                            Long periodId = orgPeriodMap.get(orgID);
                            if (null != rowPeriodId && null != curPeriodId) {
                                // A movement row is kept when it is in orgId's current period, or
                                // in any period at or after the current period of its own
                                // organization; any other row touches neither map.
                                if (rowPeriodId.compareTo(curPeriodId) == 0) {
                                    orgAccCurMap.put(orgID + "-" + rowAcctBankId + "-" + rowCurrencyId + "-" + rowPeriodId,
                                            actAmt);
                                } else if (null != periodId && rowPeriodId.compareTo(periodId) >= 0) {
                                    orgAccCurMap.put(orgID + "-" + rowAcctBankId + "-" + rowCurrencyId + "-" + rowPeriodId,
                                            actAmt);
                                } else {
                                    // Returning from the lambda skips only this row; the forEach
                                    // carries on with the next one.
                                    return;
                                }
                                BigDecimal curMonthStar =
                                        curMonthStartMap.get(
                                        orgID + "-" + rowAcctBankId + "-" + rowCurrencyId + "-" + rowPeriodId);
                                // Every kept movement key also gets a zero opening if it had no
                                // balance row, so the merge below still counts movements for
                                // accounts without an opening balance.
                                if (null == curMonthStar) {
                                    curMonthStartMap.put(
                                            orgID + "-" + rowAcctBankId + "-" + rowCurrencyId + "-" + rowPeriodId,
                                            BigDecimal.ZERO);
                                }
                            }
                        });
                    }
                }
                // Drops the organization and period parts of each key by position and adds opening
                // plus movement into one total per account-currency. Example: key 10-20-3-500 with
                // opening 1,000 and movement 250 adds 1,250 to 20-3, summed with any other
                // organization or period for the same account and currency.
                curMonthStartMap.forEach((orgAccCurStr, monthStart) -> {
                    String[] split = orgAccCurStr.split("-");
                    String accCurStr = split[1] + "-" + split[2];
                    BigDecimal actAmt = orgAccCurMap.get(orgAccCurStr);
                    actAmt = CasHelper.isEmpty(actAmt) ? BigDecimal.ZERO : actAmt;
                    monthStart = monthStart.add(actAmt);
                    if (accCurAllMap.containsKey(accCurStr)) {
                        BigDecimal monthStartSum = accCurAllMap.get(accCurStr).add(monthStart);
                        accCurAllMap.put(accCurStr, monthStartSum);
                    } else {
                        accCurAllMap.put(accCurStr, monthStart);
                    }
                });
                Map<String, BigDecimal> journalMap = new HashMap<>(10);
                Map<String, BigDecimal> statmMap = new HashMap<>(10);
                // With the balance model, both balances are requested from BalanceCountService
                // between the receivable period begin and the current period end, and the totals
                // built above go unused.
                if (useBalanceModel) {
                    logger.info("useBalanceModel={}", useBalanceModel);
                    // 日记账余额
                    journalMap = queryByBalanceModel(BalanceType.JOURNAL, orgId, acctIds, fistDate, date);
                    // 银行对账单余额
                    statmMap = queryByBalanceModel(BalanceType.STATE, orgId, acctIds, fistDate, date);
                } else {
                    // Rebuilds keys as org-account-currency, taking the org from accOrg, the
                    // account's creating organization, so they match the lookup in getAdjustList.
                    for (Map.Entry<String, BigDecimal> entry : accCurAllMap.entrySet()) {
                        String[] acKeys = entry.getKey().split("-");
                        String newKey = accOrg.get(Long.valueOf(acKeys[0])) + "-" + entry.getKey();
                        journalMap.put(newKey, entry.getValue());
                    }
                    // 银行对账单最终统计的余额
                    statmMap = getStatmMap(acctIds, recPeriodIds, date, fistDate);
                }
                // 最终生成的未达账项
                adjustList.addAll(getAdjustList(bankAccts.toArray(new DynamicObject[] {}), orgDt, orgPeriodEndDateMap,
                        orgPeriodMap, journalMap, statmMap, recOrgStartPeriodData, recPeriodIds));
            }
        }
    }

    /**
     * 银行对账单最终统计的余额
     *
     * @param accountBanks 所有权限范围内账户
     * @param date 当前期间终止日期，格式化00:00:00
     * @return 以组织、账户、币别划分的余额
     */
    private Map<String, BigDecimal> getStatmMap(Set<Long> accountBanks, Map<Long, Long> recPeriodIds, Date date, Date fistDate) {

        // orgAccStamMap holds statement movements and stmMonthStartMap the opening amounts; both
        // are keyed org-account-currency, with no period part.
        Map<String, BigDecimal> orgAccStamMap = new HashMap<>(10);

        // 组织-账户-币别对应的对账单余额
        Map<String, BigDecimal> statmMap = new HashMap<>(10);

        Map<String, BigDecimal> stmMonthStartMap = new HashMap<>(10);
        // Type 3 balance rows are read as statement opening amounts for the given accounts.
        QFilter[] filterStm = {new QFilter("accountbank", "in", accountBanks), new QFilter("type", "=", "3")};

        try (DataSet bankAcctSet = QueryServiceHelper.queryDataSet("entity_journalbalance", "cas_journalbalance",
                "org,accountbank,period,currency,monthstart", filterStm, null)) {

            try (DataSet groupByDataSet = bankAcctSet
                    .groupBy(new String[] {"org", "accountbank", "period", "currency"}).sum("monthstart").finish()) {

                groupByDataSet.forEach(row -> {
                    Long orgID = row.get("org") == null ? Long.valueOf("0") : (Long) row.get("org");
                    Long rowAcctBankId = row.get("accountbank") == null ? Long.valueOf("0") : (Long) row.get("accountbank");
                    Long rowCurrencyId = row.get("currency") == null ? Long.valueOf("0") : (Long) row.get("currency");
                    BigDecimal monthStart = row.get("monthstart") == null ? BigDecimal.ZERO : (BigDecimal) row.get("monthstart");
                    Long rowPeriodId = row.get("period") == null ? Long.valueOf("0") : (Long) row.get("period");
                    // Only the row whose period equals its organization's receivable period
                    // becomes the opening; an organization without a receivable-init record
                    // contributes no opening from these rows.
                    Long periodId = recPeriodIds.get(orgID);
                    if (null != rowPeriodId && null != periodId) {
                        if (rowPeriodId.compareTo(periodId) == 0) {
                            stmMonthStartMap.put(orgID + "-" + rowAcctBankId + "-" + rowCurrencyId, monthStart);
                        }
                    }
                });
            }
        }
        // Fills openings still missing after the balance rows from finished receivable
        // initializations; keys already present keep their balance-row value.
        calculateInitBalance(recPeriodIds, stmMonthStartMap);

        // 对账单发生额：业务日期不晚于当前期间结束日
        QFilter statmntFilters = new QFilter("accountbank", "in", accountBanks)
                .and(new QFilter("bizdate", "<", DateUtils.getNextDay(date, 1)))
                .and(new QFilter("isbank", "=", "1").and(new QFilter("period", "!=", 0L)));

        // With a null start date, the business-date range stays open at its lower end.
        if (null != fistDate) {
            statmntFilters.and(new QFilter("bizdate", ">=", fistDate));
        }

        // Statement movements are credit minus debit, the reverse sign of the journal query, only
        // rows flagged isbank are read, and movements for one key are summed across all periods.
        try (DataSet bankAcctSet = QueryServiceHelper.queryDataSet("entity_bankstatement", "cas_bankstatement",
                "org,accountbank,currency,creditamount-debitamount as factamt", new QFilter[] {statmntFilters}, null)) {

            try (DataSet groupByDataSet = bankAcctSet
                    .groupBy(new String[] {"org", "accountbank", "currency"}).sum("factamt").finish()) {

                groupByDataSet.forEach(row -> {
                    Long orgID = row.get("org") == null ? Long.valueOf("0") : (Long) row.get("org");
                    Long rowAcctBankId = row.get("accountbank") == null ? Long.valueOf("0") : (Long) row.get("accountbank");
                    Long rowCurrencyId = row.get("currency") == null ? Long.valueOf("0") : (Long) row.get("currency");
                    BigDecimal actAmt = row.get("factamt") == null ? BigDecimal.ZERO : (BigDecimal) row.get("factamt");
                    String orgAccCurStr = orgID + "-" + rowAcctBankId + "-" + rowCurrencyId;
                    orgAccStamMap.put(orgAccCurStr, actAmt);
                    BigDecimal curMonthStar = stmMonthStartMap.get(orgAccCurStr);
                    // Movement keys without an opening get a zero opening so they still reach the
                    // final map.
                    if (null == curMonthStar) {
                        stmMonthStartMap.put(orgAccCurStr, BigDecimal.ZERO);
                    }
                });
            }
        }
        // Final statement balance is opening plus movement; keys with no movement keep just the
        // opening. Example: opening 9,800 with credits 700 and debits 200 gives 9,800 + 500 =
        // 10,300.
        stmMonthStartMap.forEach((orgAccCurStr, monthStart) -> {
            BigDecimal actAmt = orgAccStamMap.get(orgAccCurStr);
            actAmt = CasHelper.isEmpty(actAmt) ? BigDecimal.ZERO : actAmt;
            monthStart = monthStart.add(actAmt);
            statmMap.put(orgAccCurStr, monthStart);
        });
        return statmMap;
    }

    /**
     * 按账户、币别生成银行余额调节表
     *
     * @param bankAccts 当前组织下的可用银行账户
     * @param orgDt 当前财务组织
     * @param orgPeriodEndDateMap 组织当前期间的结束日期
     * @param orgPeriodMap 组织的当前期间
     * @param journalMap 日记账余额
     * @param startbalamtMap 对账单余额
     * @return 以组织、账户、币别生成的银行调节表
     */
    private List<DynamicObject> getAdjustList(DynamicObject[] bankAccts, DynamicObject orgDt,
                                              Map<Long, Date> orgPeriodEndDateMap, Map<Long, Long> orgPeriodMap,
                                              Map<String, BigDecimal> journalMap, Map<String, BigDecimal> startbalamtMap,
                                              Map<Long, Date> recOrgStartPeriodData, Map<Long, Long> recOrgIds) {

        // Ids of the newest earlier bill per bank account and currency; they are used only to
        // carry entry reasons forward.
        List<Long> balanceAdjustIdList = new ArrayList<>(10);
        // 用于存放生成的银行余额调节表
        List<DynamicObject> balAdjusts = new ArrayList<>(10);

        // A null orgDt means orgId has no cash initialization record, so an empty list is returned
        // and nothing is added.
        if (null == orgDt) {
            return balAdjusts;
        }
        Long org = orgDt.getLong("id");

        // 获取当前组织对应分录上的调整原因
        Map<Object, String> reasonMap = new HashMap<>(10);
        // Earlier bills of this organization up to its current period that have a bank account;
        // the max id per account and currency is taken as the latest bill.
        QFilter filter = new QFilter("org.id", "=", org).and(new QFilter("bankaccount", "!=", 0))
                .and("period", "<=", orgPeriodMap.get(org));

        try (DataSet adjustDs = QueryServiceHelper.queryDataSet("entity_balanceadjust", "cas_balanceadjust",
                "id,bankaccount,currency", new QFilter[]{filter}, null);
             DataSet currentPeriodDs = adjustDs.groupBy(
                new String[] {"bankaccount", "currency"}).max("id").finish()) {

            currentPeriodDs.forEach(row -> balanceAdjustIdList.add(row.getLong("id")));
        }
        QFilter[] reasonFilters = new QFilter[] { new QFilter("id", "in", balanceAdjustIdList) };
        String reasonSelProp = "enter_entry.billid, enter_entry.enter_reason";
        DynamicObjectCollection reasonColl =
                QueryServiceHelper.query("cas_balanceadjust", reasonSelProp, reasonFilters, null);
        // Maps each source bill id on those latest bills to its entry reason; new statement and
        // journal rows look up their reason here by id, so a reason entered earlier shows again
        // for an item that is still unmatched. Entries without a bill id are skipped.
        for (DynamicObject reason : reasonColl) {
            Long billid = reason.getLong("enter_entry.billid");
            if (CasHelper.isNotEmpty(billid)) {
                reasonMap.put(billid, reason.getString("enter_entry.enter_reason"));
            }
        }
        // Primary keys of the usable accounts; every statement, journal and match query below
        // filters on them.
        List<Object> accountBanks = Arrays.stream(bankAccts).map(
                bankAcct -> bankAcct.getPkValue()
        ).collect(Collectors.toList());
        //记录所有应该剔除在结余之外的已达项
        List<Long> stateIds = new ArrayList<>();
        List<Long> journalIds = new ArrayList<>();
        Date endDate = orgPeriodEndDateMap.get(org);
        //获取于期间之前已经勾对的单据，和期间内勾对的单据。
        DynamicObject[] checkedResults =
            BusinessDataServiceHelper.load("cas_checkedresult", "id,accountbank,entry.bizdate,entry.bizobjectid,entry.bizobject"
                , new QFilter[]{new QFilter("accountbank", "in", accountBanks)});
        // Each checked result holds one group of matched items for an account, and its entries are
        // counted by business date against the period end.
        for (DynamicObject checkedResult: checkedResults) {
            //获取所有的勾对关系
            DynamicObjectCollection entryCol = checkedResult.getDynamicObjectCollection("entry");
            int tempInt = 0;
            int tempIntDate = 0;
            //遍历所有勾对关系，获取期间内的勾对关系与之前的勾对关系
            for (DynamicObject entry : entryCol) {
                Date bizDate = entry.getDate("bizdate");
                if (bizDate == null) {
                    logger.error("get bank balance that bizDate is null。。。");
                    continue;
                }
                // Entries dated after the end count into tempInt and those before it into
                // tempIntDate; an entry dated exactly at the end counts into neither, and one with
                // no date is logged and ignored.
                if (bizDate.after(endDate)) {
                    tempInt += 1;
                    continue;
                }
                if (bizDate.before(endDate)) {
                    tempIntDate += 1;
                }
            }

            // When one match group has items both before and after the period end, its earlier
            // items are added back as outstanding at the period end. Example: a journal line on
            // the 28th matched to a statement line on the 3rd of the next month puts the journal
            // id into journalIds.
            if (tempInt >0 && tempIntDate > 0) {
                //如果存在多条勾对关系
                //且勾对记录大于0，剔除勾对关系中的日期在期间之外的记录。之前的日记账保存好未达账项调节表时已剔除
                //且存在期间之前已勾对的记录，为余额调节表单据增加台账结余时要剔除这些单据
                for(DynamicObject entry : entryCol) {
                    Date bizDate = entry.getDate("bizdate");
                    if (bizDate != null && bizDate.before(endDate)) {
                        // Entries whose source object is cas_bankstatement go to stateIds; every
                        // other source goes to journalIds.
                        if ("cas_bankstatement".equals(entry.getString("bizobject"))) {
                            stateIds.add(entry.getLong("bizobjectid"));
                        } else {
                            journalIds.add(entry.getLong("bizobjectid"));
                        }
                    }
                }
            }
        }

        // beginDate is the receivable period begin, not the current period begin, so outstanding
        // items gather from reconciliation start to period end.
        Date beginDate = recOrgStartPeriodData.get(org);
        // 获取银行对账单在期间内的勾对单据与期间内未勾对单据id
        Long recId = recOrgIds.get(org);
        // Selects valid, unmatched (ischeck 0), bank-side statements of these accounts dated
        // within the start and end dates.
        QFilter statementFilters = new QFilter("accountbank", "in", accountBanks)
            .and(new QFilter("ischeck", "=", "0")).and(new QFilter("isbank", "=", "1"))
            .and(new QFilter("bizdate", "<=", endDate)).and(new QFilter("bizdate", ">=", beginDate))
            .and(new QFilter("isvalid", "=", "1"));
        if (EmptyUtil.isNoEmpty(recId)) {
           statementFilters.or(new QFilter("recinitperiod", "=", recId).and(new QFilter("isvalid", "=", "1"))
                .and(new QFilter("ischeck", "=", "0")).and(new QFilter("accountbank", "in", accountBanks)));
        }
        DynamicObjectCollection statementCol = QueryServiceHelper.query("cas_bankstatement",
            "id", new QFilter[]{statementFilters});
        List<Long> statementIdList = statementCol.stream().map(
            item -> item.getLong("id")).collect(Collectors.toList());
        // Adds the earlier halves of matches that span the period end to the unmatched statements.
        statementIdList.addAll(stateIds);


        // 获取银行日记账在期间内的勾对单据与期间内未勾对单据id
        QFilter journalColFilters = new QFilter("accountbank", "in", accountBanks)
            .and(new QFilter("ischeck", "=", "0"))
            .and(new QFilter("bookdate", "<=", endDate)).and(new QFilter("bookdate", ">=", beginDate))
            .and(new QFilter("isvalid", "=", "1"));
        if (EmptyUtil.isNoEmpty(recId)) {
            journalColFilters.or(new QFilter("recinitperiod", "=", recId).and(new QFilter("isvalid", "=", "1"))
                .and(new QFilter("ischeck", "=", "0")).and(new QFilter("accountbank", "in", accountBanks)));
        }
        DynamicObjectCollection journalCol = QueryServiceHelper.query("cas_bankjournal",
            "id", new QFilter[]{journalColFilters});
        List<Long> journalIdList = journalCol.stream().map(
            item -> item.getLong("id")).collect(Collectors.toList());
        // Same merge for journals: unmatched ones in range plus the earlier halves of spanning
        // matches.
        journalIdList.addAll(journalIds);

        // Full statement details for all collected ids, ordered by account; each account and
        // currency pass below scans this whole array for its own rows.
        DynamicObject[] statementDt = BusinessDataServiceHelper.load("cas_bankstatement", "id,accountbank,currency,"
            + "description,settlementtype.name,settlementnumber,bizdate,debitamount,creditamount,ratesdate,"
            + "bankvouvherno,tradenumber,source,balanceamt"
            , new QFilter[] {new QFilter("id", "in", statementIdList), new QFilter("isvalid", "=", "1")}
            , "accountbank");
        // The extra hihn_paynum field is read only when BalanceAdjustHelper.isHWProperty() holds,
        // matching the extra entry fields filled further down.
        DynamicObject[] journalDt = BusinessDataServiceHelper.load("cas_bankjournal", "id,accountbank,currency,"
            + "sourcebilltype,sourcebillnumber,sourcebillid,,bookdate,bizdate,description,"
            + "settlementtype.name,settlementnumber,debitamount,creditamount,pddate,avddate,preparationdate,createtime,source,cashier.name,feepayer"
            + (BalanceAdjustHelper.isHWProperty() ? ",hihn_paynum" : "")
            , new QFilter[]{new QFilter("id", "in", journalIdList), new QFilter("isvalid", "=", "1")});
        
        // Account numbers collected here narrow the lookup of existing bills.
        List<String> bankNumbers = new ArrayList<>(2);
        List<Long> periods = new ArrayList<>(2);
        for (DynamicObject bankAcct : bankAccts) {
            // 获取账号
            String bankNumber = bankAcct.getString("number");
            bankNumbers.add(bankNumber);
        }
        // 若当前组织当前期间已存在非保存状态的银企调节表，则该组织在该期间不会生成新的银企调节表
        Long periodId = orgPeriodMap.get(org);
        // With no current period, periods stays empty and the existing-bill query gets an empty in
        // list.
        if (periodId != null) {
            periods.add(periodId);
        }
        // Existing bills not in save status for this organization, period, account numbers and
        // period end date; a match blocks a new bill for that account and currency.
        DynamicObject[] balanceAdjustS = BusinessDataServiceHelper.load("cas_balanceadjust",
            "org,bizdate,period,bankaccountnumber,currency", new QFilter[]{
                new QFilter("org", "=", orgDt.getPkValue()),
                new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue()),
                new QFilter("period", "in", periods),
                new QFilter("bankaccountnumber", "in", bankNumbers),
                new QFilter("bizdate", "=", endDate)
            });

        // 遍历当前组织下账户
        for (DynamicObject bankAcct : bankAccts) {
            // 获取币别
            DynamicObjectCollection currencys = bankAcct.getDynamicObjectCollection("currency");
            // 获取账号
            String bankNumber = bankAcct.getString("number");
            Long bankAcctId = bankAcct.getLong("id");
            // An account with no currency entries produces no bill.
            if (CollectionUtils.isEmpty(currencys)) {
                continue;
            }
            for (DynamicObject currency : currencys) {

                // 日记账调整后余额
                BigDecimal staAdjustamt = new BigDecimal("0");
                // 对账单调整后余额
                BigDecimal journalAdjustamt = new BigDecimal("0");
                // 收款
                BigDecimal staCreditSum = new BigDecimal("0");
                // 付款
                BigDecimal staDebitSum = new BigDecimal("0");
                // 收款
                BigDecimal journalCreditSum = new BigDecimal("0");
                // 付款
                BigDecimal journalDebitSum = new BigDecimal("0");
                if (currency == null) {
                    continue;
                }
                // Currency entries without a currency reference are skipped.
                if (currency.getDynamicObject("fbasedataid") == null) {
                    continue;
                }
                // 获取币别
                Long currencyId = currency.getDynamicObject("fbasedataid").getLong("id");

                // 当前期间该账户、币别已存在调节表则跳过
                Long period = orgPeriodMap.get(org);
                // Matches on period id, account number and currency id; the == comparisons unbox
                // period and currencyId against the long values from getLong.
                Optional<DynamicObject> billOptional = Arrays.stream(balanceAdjustS).filter(
                    c -> EmptyUtil.isNoEmpty(c.getDynamicObject("currency"))).filter(
                        bill -> bill.getLong("period.id") == period
                        && bill.getString("bankaccountnumber").equals(bankNumber)
                        && bill.getLong("currency.id") == currencyId
                ).findFirst();
                if (billOptional.isPresent()) {
                    continue;
                }

                // 余额调节表
                DynamicObject balAdjust = BusinessDataServiceHelper.newDynamicObject("cas_balanceadjust");
                // 组织
                BasedataProp orgProp = (BasedataProp) balAdjust.getDynamicObjectType().getProperties().get("org");
                // The org reference is loaded from cache through the org property's own type, so
                // the bill holds a full organization object.
                balAdjust.set("org",
                        BusinessDataServiceHelper.loadSingleFromCache(orgDt.getPkValue(), (DynamicObjectType) orgProp.getComplexType()));

                // An empty string is stored when the organization has no current period.
                balAdjust.set("period_id", period != null ? period : "");

                balAdjust.set("bankaccount_id", bankAcct.getPkValue());
                // 币别
                balAdjust.set("currency_id", currencyId);
                balAdjust.set("bizdate", endDate);
                // 单据状态提交
                balAdjust.set("billstatus", BillStatusEnum.SUBMIT.getValue());
                // 取当前登录人信息
                String userID = RequestContext.get().getUserId();
                // The current user id from RequestContext is a string and is parsed to Long for
                // creator_id.
                balAdjust.set("creator_id", Long.valueOf(userID));
                // 创建时间
                balAdjust.set("createtime", new java.util.Date());
                balAdjust.set("bankaccountnumber", bankNumber);
                // 获取编码规则码，并取单据编号
                String number = CodeRuleServiceHelper.getNumber("cas_balanceadjust", balAdjust, String.valueOf(org));
                balAdjust.set("billno", number);
                // 银行对账单信息
                for (DynamicObject statement : statementDt) {
                    Long bankAcctIds = statement.getDynamicObject("accountbank").getLong("id");
                    Long currencyIds = statement.getDynamicObject("currency").getLong("id");
                    // 当前银行账户跟币别下的信息
                    if (bankAcctId.compareTo(bankAcctIds) == 0 && currencyId.compareTo(currencyIds) == 0) {
                        DynamicObject balAdjustEntry = balAdjust.getDynamicObjectCollection("enter_entry").addNew();
                        balAdjustEntry.set("sourcetype", "cas_bankstatement");
                        balAdjustEntry.set("billid", statement.getLong("id"));
                        balAdjustEntry.set("enter_reason", reasonMap.get(statement.get("id")));
                        balAdjustEntry.set("enter_description",
                                EmptyUtil.isEmpty(statement.get("description")) ? " " : statement.get("description"));
                        balAdjustEntry.set("enter_settletype",
                                EmptyUtil.isEmpty(statement.get("settlementtype.name")) ? " "
                                        : statement.get("settlementtype.name"));
                        balAdjustEntry.set("enter_settlenumber",
                                EmptyUtil.isEmpty(statement.get("settlementnumber")) ? " " : statement.get("settlementnumber"));
                        balAdjustEntry.set("enter_bizdate", statement.get("bizdate"));
                        balAdjustEntry.set("enter_debitamount",
                                EmptyUtil.isEmpty(statement.get("debitamount")) ? BigDecimal.ZERO : statement.get("debitamount"));
                        balAdjustEntry.set("enter_creditamount",
                                EmptyUtil.isEmpty(statement.get("creditamount")) ? BigDecimal.ZERO : statement.get("creditamount"));
                        balAdjustEntry.set("ratesdate", statement.get("ratesdate"));
                        balAdjustEntry.set("bankvouvherno",
                                EmptyUtil.isEmpty(statement.get("bankvouvherno")) ? " " : statement.get("bankvouvherno"));
                        balAdjustEntry.set("tradenumber",
                                EmptyUtil.isEmpty(statement.get("tradenumber")) ? " " : statement.get("tradenumber"));
                        balAdjustEntry.set("source",
                                EmptyUtil.isEmpty(statement.get("source")) ? " " : statement.get("source"));
                        balAdjustEntry.set("balanceamt",
                                EmptyUtil.isEmpty(statement.get("balanceamt")) ? BigDecimal.ZERO : statement.get("balanceamt"));
                        // Sums use the raw amounts, not the zero-filled entry values set just
                        // above.
                        staCreditSum = staCreditSum.add(statement.getBigDecimal("creditamount"));
                        staDebitSum = staDebitSum.add(statement.getBigDecimal("debitamount"));
                    }
                }
                // 日记账信息
                //批量获取业务单据凭证信息
                Map<Object, String[]> result = BalanceAdjustHelper.getBankJournalVoucher(journalDt);
                // Journals of this account and currency become bank_entry rows, with the same
                // space and zero defaults as the statement rows.
                for (DynamicObject journal : journalDt) {
                    Long bankAcctIds = journal.getDynamicObject("accountbank").getLong("id");
                    Long currencyIds = journal.getDynamicObject("currency").getLong("id");
                    // 当前银行账户跟币别下的信息
                    if (bankAcctId.compareTo(bankAcctIds) == 0 && currencyId.compareTo(currencyIds) == 0) {
                        DynamicObject balAdjustEntry = balAdjust.getDynamicObjectCollection("bank_entry").addNew();
                        // bank_org comes from the open organization of the journal's bank account.
                        balAdjustEntry.set("bank_org",journal.getDynamicObject("accountbank").getDynamicObject("openorg"));
                        balAdjustEntry.set("banksourcetype", "cas_bankjournal");
                        balAdjustEntry.set("bankbillid", journal.getLong("id"));
                        balAdjustEntry.set("bank_reason", reasonMap.get(journal.get("id")));
                        balAdjustEntry.set("bank_bookdate", journal.get("bookdate"));
                        balAdjustEntry.set("bank_bizdate", journal.get("bizdate"));
                        balAdjustEntry.set("bank_description",
                                EmptyUtil.isEmpty(journal.get("description")) ? " " : journal.get("description"));
                        //关联业务单据信息
                        String[] voucherInfo = result.get(journal.getPkValue());
                        if (voucherInfo != null) {
                            balAdjustEntry.set("bank_vouchertype",
                                    EmptyUtil.isEmpty(voucherInfo[3]) ? " " : voucherInfo[3]);
                            balAdjustEntry.set("bank_vouchernumber",
                                    EmptyUtil.isEmpty(voucherInfo[1]) ? " " : voucherInfo[1]);
                            balAdjustEntry.set("bank_billnumber",
                                    EmptyUtil.isEmpty(voucherInfo[2]) ? " " : voucherInfo[2]);
                        }
                        // The stored bill type is the name SourceBillTypeEnum gives for the
                        // journal's source bill type code.
                        balAdjustEntry.set("bank_billtype",SourceBillTypeEnum.getName(journal.getString("sourcebilltype")));
                        balAdjustEntry.set("bank_settletype",
                                EmptyUtil.isEmpty(journal.get("settlementtype.name")) ? " "
                                        : journal.get("settlementtype.name"));
                        balAdjustEntry.set("bank_settlenumber",
                                EmptyUtil.isEmpty(journal.get("settlementnumber")) ? " " : journal.get("settlementnumber"));

                        balAdjustEntry.set("bank_debitamount",
                                EmptyUtil.isEmpty(journal.get("debitamount")) ? BigDecimal.ZERO : journal.get("debitamount"));
                        balAdjustEntry.set("bank_creditamount",
                                EmptyUtil.isEmpty(journal.get("creditamount")) ? BigDecimal.ZERO : journal.get("creditamount"));
                        balAdjustEntry.set("pddate", journal.get("pddate"));
                        balAdjustEntry.set("avddate", journal.get("avddate"));
                        balAdjustEntry.set("preparationdate", journal.get("preparationdate"));
                        balAdjustEntry.set("sysdate", journal.get("createtime"));
                        balAdjustEntry.set("banksource",
                                EmptyUtil.isEmpty(journal.get("source")) ? " " : journal.get("source"));
                        balAdjustEntry.set("cashier",
                                EmptyUtil.isEmpty(journal.get("cashier.name")) ? " " : journal.get("cashier.name"));
                        balAdjustEntry.set("feepayer",
                                EmptyUtil.isEmpty(journal.get("feepayer")) ? " " : journal.get("feepayer"));
                        //特定环境携带批次号
                        if (BalanceAdjustHelper.isHWProperty()) {
                            //增加凭证批次号信息
                            if (voucherInfo != null) {
                                // Without voucher info the batch number is stored as one space.
                                balAdjustEntry.set("hihn_voucherbatchnum",
                                        EmptyUtil.isEmpty(voucherInfo[4]) ? " " : voucherInfo[4]);
                            } else {
                                balAdjustEntry.set("hihn_voucherbatchnum", " ");
                            }
                            balAdjustEntry.set("hihn_paynum",
                                    EmptyUtil.isEmpty(journal.get("hihn_paynum")) ? " " : journal.get("hihn_paynum"));
                        }
                        // Journal credits and debits are summed for the statement-side adjustment.
                        journalCreditSum = journalCreditSum.add(journal.getBigDecimal("creditamount"));
                        journalDebitSum = journalDebitSum.add(journal.getBigDecimal("debitamount"));
                    }
                }

                // 日记账余额
                BigDecimal journalAmt = journalMap.get(org + "-" + bankAcctId + "-" + currencyId);
                // A missing journal balance counts as zero, so a bill is still produced.
                journalAmt = null == journalAmt ? BigDecimal.ZERO : journalAmt;
                // Adjusted journal balance adds statement credits not yet booked and subtracts
                // statement debits not yet booked. Example: journal balance 10,000, credits 500,
                // debits 200 gives 10,300.
                staAdjustamt = journalAmt.add(staCreditSum).subtract(staDebitSum);
                balAdjust.set("journalbalamt", journalAmt);
                balAdjust.set("bankgotamt", staCreditSum);
                balAdjust.set("bankpayedamt", staDebitSum);
                balAdjust.set("adjustjournalamt", staAdjustamt);
                logger.info("=======日记账余额：" + journalAmt);
                logger.info("=======企业未收：" + staCreditSum);
                logger.info("=======企业未付：" + staDebitSum);
                logger.info("=======日记账调整后余额金额：" + staAdjustamt);
                // 对账单余额
                BigDecimal startbalamt = startbalamtMap.get(org + "-" + bankAcctId + "-" + currencyId);
                startbalamt = null == startbalamt ? BigDecimal.ZERO : startbalamt;
                // Adjusted statement balance adds journal debits and subtracts journal credits.
                // Example: statement balance 9,800, debits 700, credits 200 gives 10,300, so both
                // sides agree in this case.
                journalAdjustamt = startbalamt.add(journalDebitSum).subtract(journalCreditSum);
                balAdjust.set("statmntbalamt", startbalamt);
                balAdjust.set("entprgotamt", journalDebitSum);
                balAdjust.set("entprpayedamt", journalCreditSum);
                balAdjust.set("adjuststatementamt", journalAdjustamt);
                logger.info("=======对账单余额：" + startbalamt);
                logger.info("=======银行未收：" + journalDebitSum);
                logger.info("=======银行未付：" + journalCreditSum);
                logger.info("=======对账单调整后余额金额：" + journalAdjustamt);
                // 将当前调节表添加至生成列表中
                balAdjusts.add(balAdjust);
            }
        }

        // Only this organization's new bills; doCalc appends them to adjustList.
        return balAdjusts;
    }

    /**
     * 计算银行初始化的余额
     */
    private void calculateInitBalance(Map<Long, Long> recPeriodIds, Map<String, BigDecimal> stmMonthStartMap) {
        // 应收初始化期初数据添加到新期的期初中
        // 过滤已初始化的
        QFilter finishInitFilter = new QFilter("isfinishinit", "=", "1");
        // 过滤选择的组织
        QFilter orgFilter = new QFilter("org", "in", recPeriodIds.keySet());

        // 查找应收初始化信息
        DynamicObject[] recEdcs = BusinessDataServiceHelper.load("cas_rec_edc",
                "id, org, recperiod,startperiod,currentperiod", new QFilter[] {orgFilter});

        // Returns with no changes when none of the organizations in recPeriodIds has a cas_rec_edc
        // record.
        if (recEdcs == null || recEdcs.length == 0) {
            return;
        }

        // Organizations that own a cas_rec_edc record; init data of any other organization is
        // ignored below.
        Set<Long> recEdcOrgIds = new HashSet<>(recEdcs.length);
        for (DynamicObject recEdc : recEdcs) {
            DynamicObject orgDynamic = recEdc.getDynamicObject("org");
            Long orgId = orgDynamic.getLong("id");
            recEdcOrgIds.add(orgId);
        }

        // 找到当前期的应收初始化数据
        DynamicObject[] recInits = BusinessDataServiceHelper.load("cas_rec_init",
                "id, org, entrybank, entrybank.bank_currency, initperiod, entrybank.bank_accountbank , entrybank.bank_statementbalance",
                new QFilter[] {orgFilter, finishInitFilter});

        // 增加应收初始化的期初数据值到流水的期初统计中
        if (recInits == null || recInits.length == 0) {
            // Without finished receivable initializations there is nothing to add to the openings.
            return;
        }

        for (DynamicObject recInit : recInits) {
            DynamicObject initPeriod = recInit.getDynamicObject("initperiod");
            if (initPeriod == null) {
                continue;
            }
            Long initPeriodId = initPeriod.getLong("id");
            DynamicObject org = recInit.getDynamicObject("org");
            if (org == null) {
                continue;
            }
            Long orgId = org.getLong("id");
            // An organization with no cas_rec_edc record is logged and skipped.
            if (!recEdcOrgIds.contains(orgId)) {
                // 组织未初始化期初余额，不应该进行以下计算
                logger.warn("=====BalanceCalculateService==the organization didn't init balance of account。");
                continue;
            }
            Long periodId = recPeriodIds.get(orgId);
            // Only init data whose period equals the organization's receivable period is used, the
            // same period the type 3 openings were matched on.
            if (periodId == null || !initPeriodId.equals(periodId)) {
                continue;
            }
            DynamicObjectCollection entryBank = recInit.getDynamicObjectCollection("entrybank");
            for (DynamicObject bank : entryBank) {
                DynamicObject bankDynamic = bank.getDynamicObject("bank_accountbank");
                if (bankDynamic == null) {
                    continue;
                }
                Long bankId = bankDynamic.getLong("id");
                Long currencyId = bank.getDynamicObject("bank_currency").getLong("id");
                String keyStr = orgId + "-" + bankId + "-" + currencyId;
                // An opening already taken from type 3 balance rows wins; the init statement
                // balance only fills the gaps.
                if (stmMonthStartMap.containsKey(keyStr)) {
                    continue;
                }
                BigDecimal monthStart = bank.getBigDecimal("bank_statementbalance");
                stmMonthStartMap.put(keyStr, monthStart);
            }
        }
    }

    /**
     * Builds one request per account and currency, each with a single-account set and the given
     * date range; every key starts at zero, so pairs without a response still get a balance.
     */
    private Map<String, BigDecimal> queryByBalanceModel(BalanceType balanceType, long orgId, Set<Long> acctIds,
                                                        Date startDate, Date endDate) {
        Map<String, BigDecimal> balanceMap = new HashMap<>(10);
        List<RequestBalanceParameter> parameterList = new ArrayList<>(10);
        for (Long acctId : acctIds) {
            // The currencies of each account come from AccountBankHelper.getCurrencyPks rather
            // than from the loaded account object.
            Set<Long> curIds = AccountBankHelper.getCurrencyPks(acctId);
            Set<Long> tmpAccIds = new HashSet<>();
            tmpAccIds.add(acctId);
            for (Long curId : curIds) {
                RequestBalanceParameter parameter = new RequestBalanceParameter();
                parameter.setOrgId(orgId);
                parameter.setEndDate(endDate);
                parameter.setStartDate(startDate);
                parameter.setType(balanceType.getValue());
                parameter.setCurrencyId(curId);
                parameter.setAccountIds(tmpAccIds);
                parameterList.add(parameter);
                // Keys are joined with "-" in organization, account, currency order, the same
                // order getAdjustList uses for its lookups.
                String oacKey = StringUtils.joinKeyString("-", orgId, acctId, curId);
                balanceMap.put(oacKey, BigDecimal.ZERO);
            }
        }
        try {
            // Response balances overwrite the zero defaults, keyed with the orgId argument rather
            // than any organization in the response.
            List<ResponseMonthBalances> monthBalances = balanceCountService.getMonthBalances(parameterList);
            for (ResponseMonthBalances monthBalance : monthBalances) {
                Long accountId = monthBalance.getAccountId();
                Long currencyId = monthBalance.getCurrencyId();
                String oacKey = StringUtils.joinKeyString("-", orgId, accountId, currencyId);
                BigDecimal balance = monthBalance.getBalance();
                balanceMap.put(oacKey, balance);
            }
        } catch (Exception e) {
            // The failure propagates out of doCalc; bills already added for earlier organizations
            // stay in adjustList.
            logger.error("BalanceCountService.getBalancesBatch() error:", e);
            throw new IllegalStateException(e);
        }
        return balanceMap;
    }
}
