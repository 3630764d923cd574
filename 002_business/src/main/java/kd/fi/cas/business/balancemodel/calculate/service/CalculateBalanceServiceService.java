/*
 * Computes and serves period balances for the balance model through one shared singleton. The
 * write paths (init or anti-init, restore-and-recalculate, log processing) load source balances
 * through CalculateBalanceDao, pair them with the balances to apply, and hand both to the
 * calculator that CalculateServiceFactory returns for an operation key. The read paths gather
 * organization, account and currency filters, pass the start and end dates through DateUtils month
 * helpers, load source balances and per-organization date ranges, and let getDealBalances fill
 * every range. Exceptions are logged and rethrown, and every write method returns false when it
 * completes.
 */
package kd.fi.cas.business.balancemodel.calculate.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.balancemodel.calculate.CalculateServiceFactory;
import kd.fi.cas.business.balancemodel.calculate.ICalculateBalance;
import kd.fi.cas.business.balancemodel.calculate.dao.CalculateBalanceDao;
import kd.fi.cas.business.balancemodel.calculate.dao.ICalculateBalanceDao;
import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceInitOrAnti;
import kd.fi.cas.business.balancemodel.calculate.dto.DateRangeBalance;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalance;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalances;
import kd.fi.cas.business.balancemodel.calculate.util.BalanceUtil;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.log.enums.FromType;
import kd.fi.cas.business.balancemodel.log.helper.BalanceModelBalanceHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.StringUtils;

/**
 * 计算日余额表服务
 */
public class CalculateBalanceServiceService implements ICalculateBalanceService{

    /**
     * Shared by all methods. Each catch block logs here before rethrowing, so callers still
     * receive the original exception.
     */
    private static Log logger =LogFactory.getLog(CalculateBalanceServiceService.class);
    /**
     * The private constructor means instances come only from getInstance.
     */
    private CalculateBalanceServiceService(){}
    /**
     * Holder-class idiom: the JVM creates INSTANCE when this nested class is first initialized,
     * which happens on the first getInstance call, and class initialization is thread-safe.
     */
    static class Singleton {
        private static final CalculateBalanceServiceService INSTANCE = new CalculateBalanceServiceService();
    }
    public static CalculateBalanceServiceService getInstance() {
        return CalculateBalanceServiceService.Singleton.INSTANCE;
    }

    /**
     * 出纳初始化/反初始化计算余额
     */
    @Override
    public boolean doInitOrAntiInit() throws Exception {
        // Each init or anti-init log entry is processed on its own, with its own organization set
        // and calculator. No transaction is opened here, so entries finished before a failure are
        // not undone by this method.
        try {
            ICalculateBalanceDao calculateBalanceDao = CalculateBalanceDao.getInstance();
            BalanceInitOrAnti balanceInitOrAnti = calculateBalanceDao.balance4InitORAnti();
            for (BalanceInitOrAnti.BalanceInitOrAntiInit bai : balanceInitOrAnti.getBalanceInitOrAntiInitList()) {

                // The set is created fresh for every entry and filled by balance4InitOrAnti, so
                // the later source query covers only this entry's organization. That call must
                // come before getDataSource.
                Set<Long> orgIds = new HashSet<>(8);
                String type = bai.getBalanceType();
                String tableName = BalanceUtil.getTableName(type);

                // The map is empty when the entry has no cash or bank account. By then the
                // organization id is already in orgIds, so the warning still names it.
                Map<String, BalanceData> initBalances = balance4InitOrAnti(bai, orgIds);
                if (initBalances == null || initBalances.size() == 0) {
                    logger.warn("初始化日志中无数据，或数据异常。组织：{}", orgIds);
                    continue;
                }
                // Anti-init is the default. Only the four listed form types switch the operation.
                // For example, a RESET entry uses "BALANCE_INIT", and any other form type keeps
                // "BALANCE_ANTI_INIT".
                String operation = "BALANCE_ANTI_INIT";
                String formType = bai.getFormType();
                if (FromType.INIT_CASH.getValue().equals(formType) || FromType.INIT_STATE.getValue().equals(formType)
                        || FromType.RESET.getValue().equals(formType) || FromType.START_STATE.getValue().equals(formType)) {
                    operation = "BALANCE_INIT";
                }
                // The query runs only after orgIds has been filled for this entry. The table and
                // entity names both come from the entry's balance type.
                Map<String, BalanceData> dataSourceBalances = calculateBalanceDao
                        .getDataSource(orgIds, tableName, BalanceUtil.getEntityName(type));

                // The operation key picks the calculator. The source balances and the single seed
                // balance built above are its two inputs.
                ICalculateBalance calculateBalance = CalculateServiceFactory.getInstance()
                        .getBean(operation, dataSourceBalances, initBalances);
                // The raw form type is passed along with the operation key, so the calculator sees
                // which of the form types started it.
                calculateBalance.setOperationType(formType);
                calculateBalance.calculateData();
            }
            return false;
        } catch (Exception e) {
            logger.error("error:", e);
            throw e;
        }
    }

    /**
     * 还原重算
     */
    @Override
    public boolean reCalculate(RequestBalanceParameter requestBalanceParameter) throws Exception {
        // Recalculates one organization, taken from the request's single orgId. The resets, the
        // calculation and the final reset share one transaction.
        Set<Long> orgIds = new HashSet<>(16);
        orgIds.add(requestBalanceParameter.getOrgId());
        String type = requestBalanceParameter.getType();
        String tableName = BalanceUtil.getTableName(type);
        Date startDate = requestBalanceParameter.getStartDate();
        // TX.required() joins an existing transaction or starts one. The inner catch marks it for
        // rollback before rethrowing, and the outer catch logs the same error again.
        try (TXHandle tx = TX.required()) {
            try {
                // Statement types reset statements, and every other type resets journals. The
                // result is stored on the request parameter, which is passed to balanceData4Daily
                // next, so this step must come first.
                if (BalanceType.STATE.getValue().equals(type)) {
                    Map<Long, DynamicObject> startInitState = BalanceModelBalanceHelper.resetStatement(orgIds);
                    requestBalanceParameter.setStartInitState(startInitState);
                } else {
                    Map<String, Boolean> resetJournals = BalanceModelBalanceHelper.resetJournal(orgIds, type);
                    requestBalanceParameter.setResetJournals(resetJournals);
                }

                ICalculateBalanceDao calculateBalanceDao = CalculateBalanceDao.getInstance();

                // Fetched before the calculation. The set is handed to the calculator only when
                // the DAO returns one, not null.
                Set<Long> undoBalanceLogIds = calculateBalanceDao.getUndoBalanceLogIds();
                Map<String, BalanceData> dailyBalances =
                        calculateBalanceDao.balanceData4Daily(requestBalanceParameter, type, tableName);
                Map<String, BalanceData> dataSourceBalances =
                        calculateBalanceDao.getDataSource(orgIds, tableName, BalanceUtil.getEntityName(type));
                //将数据源余额和日余额比较，把数据源中日余额缺少的期间补到日余额中
                compareDailyAndSourceData(dataSourceBalances, dailyBalances, startDate);

                // "BALANCE_RECALCULATE" takes the daily balances after compareDailyAndSourceData
                // may have added the missing periods to them.
                ICalculateBalance calculateBalance = CalculateServiceFactory.getInstance()
                        .getBean("BALANCE_RECALCULATE", dataSourceBalances, dailyBalances);
                if (undoBalanceLogIds != null) {
                    calculateBalance.setUndoBalanceLogIds(undoBalanceLogIds);
                }
                calculateBalance.calculateData();
                // With recompute-current set, the final reset gets the request's start date.
                // Otherwise it gets null for the date.
                if(requestBalanceParameter.getRecomputeCurrent()){
                    BalanceModelBalanceHelper.reset(type, orgIds, requestBalanceParameter.getStartDate());
                } else {
                    BalanceModelBalanceHelper.reset(type, orgIds, null);
                }
            } catch (Exception e) {
                tx.markRollback();
                logger.error("error:", e);
                throw e;
            }
        } catch (Exception e) {
            logger.error("error:", e);
            throw e;
        }
        return false;
    }

    /**
     * 计算日余额
     */
    @Override
    public boolean calculateLog(String type) throws Exception {
        // orgIds starts empty and is passed to balanceData4Log before getDataSource. Whatever
        // organizations that call adds become the scope of the source query.
        try {
            Set<Long> orgIds = new HashSet<>(16);
            String tableName = BalanceUtil.getTableName(type);
            ICalculateBalanceDao calculateBalanceDao = CalculateBalanceDao.getInstance();
            Map<String, BalanceData> dealBalanceData =
                    calculateBalanceDao.balanceData4Log(type, tableName, orgIds);
            Map<String, BalanceData> dataSourceBalances =
                    calculateBalanceDao.getDataSource(orgIds, tableName, BalanceUtil.getEntityName(type));
            // The pending log balances become the calculator's second input under the
            // "BALANCE_LOG" key.
            ICalculateBalance calculateBalance = CalculateServiceFactory.getInstance()
                    .getBean("BALANCE_LOG", dataSourceBalances, dealBalanceData);
            calculateBalance.calculateData();
        } catch (Exception e) {
            logger.error("error:", e);
            throw e;
        }
        return false;
    }

    /**
     * 获取余额数据
     */
    @Override
    public Map<String, ResponseBalance> getBalances(RequestBalanceParameter requestBalanceParameter, String type) throws Exception {
        // Returns filled balances for one organization, keyed as the source balances are keyed.
        try {
            Long orgId = requestBalanceParameter.getOrgId();
            Set<Long> accountIds = requestBalanceParameter.getAccountIds();
            // Only the first id produced by the set's iterator is used. Any other account ids in
            // the request are ignored, and a null or empty set leaves accountId null.
            Long accountId = null;
            if (accountIds != null && accountIds.size() > 0) {
                accountId = accountIds.iterator().next();
            }
            Long currencyId = requestBalanceParameter.getCurrencyId();
            Date startDate = requestBalanceParameter.getStartDate();
            Date endDate = requestBalanceParameter.getEndDate();
            // Both queries below use these converted bounds rather than the raw request dates, so
            // source balances and date ranges cover the same span.
            Date minStartDate = DateUtils.getMinMonthDate(startDate);
            Date maxEndDate = DateUtils.getMaxMonthDate(endDate);

            ICalculateBalanceDao calculateBalanceDao = CalculateBalanceDao.getInstance();
            Map<String, BalanceData> dataSourceBalances =
                    calculateBalanceDao.getDataSource(orgId, accountId, currencyId, BalanceUtil.getTableName(type),
                            BalanceUtil.getEntityName(type), minStartDate, maxEndDate);

            Set<Long> orgIds = new HashSet<>();
            orgIds.add(orgId);
            // Keyed by organization id. getDealBalances skips any source entry whose organization
            // has no ranges here.
            Map<Long, Set<DateRangeBalance>> dateRangBalanceMap =
                    calculateBalanceDao.buildDateRangBalanceByOrgDate(orgIds, minStartDate, maxEndDate);
            Map<String, ResponseBalance> balanceMap =
                    getDealBalances(dataSourceBalances,dateRangBalanceMap);
            return balanceMap;
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }
    }

    /**
     * Same loading as the single-request getBalances, but the filled map is flattened into one row
     * per balance.
     */
    @Override
    public List<ResponseBalances> fetchBalances(RequestBalanceParameter requestBalanceParameter, String type) throws Exception {
        try {
            Long orgId = requestBalanceParameter.getOrgId();
            Set<Long> accountIds = requestBalanceParameter.getAccountIds();
            Long accountId = null;
            if (accountIds != null && accountIds.size() > 0) {
                accountId = accountIds.iterator().next();
            }
            Long currencyId = requestBalanceParameter.getCurrencyId();
            Date startDate = requestBalanceParameter.getStartDate();
            Date endDate = requestBalanceParameter.getEndDate();
            Date minStartDate = DateUtils.getMinMonthDate(startDate);
            Date maxEndDate = DateUtils.getMaxMonthDate(endDate);

            ICalculateBalanceDao calculateBalanceDao = CalculateBalanceDao.getInstance();
            Map<String, BalanceData> dataSourceBalances =
                    calculateBalanceDao.getDataSource(orgId, accountId, currencyId, BalanceUtil.getTableName(type),
                            BalanceUtil.getEntityName(type), minStartDate, maxEndDate);

            Set<Long> orgIds = new HashSet<>();
            orgIds.add(orgId);
            Map<Long, Set<DateRangeBalance>> dateRangBalanceMap =
                    calculateBalanceDao.buildDateRangBalanceByOrgDate(orgIds, minStartDate, maxEndDate);

            Map<String, ResponseBalance> balanceMap = getDealBalances(dataSourceBalances,dateRangBalanceMap);
            return convertBalances(balanceMap, type);
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }
    }

    /**
     * 获取多个账户的余额数据
     */
    @Override
    public Map<String,ResponseBalance> getBalances(List<RequestBalanceParameter> requestBalanceParameters, String type) throws Exception {
        // An empty request list returns an empty map without touching the DAO.
        if (requestBalanceParameters.size() == 0) {
            return new HashMap<>(2);
        }
        try {
            // Filters from all requests are merged into unions. Both the single-value and the set
            // fields of each request contribute, and null or empty values are skipped.
            Set<Long> orgIds = new HashSet<>(requestBalanceParameters.size());
            Set<Long> accountIds = new HashSet<>(requestBalanceParameters.size());
            Set<Long> currencyIds = new HashSet<>(requestBalanceParameters.size());
            Date startDate = null;
            Date endDate = null;
            for (RequestBalanceParameter requestBalanceParameter : requestBalanceParameters) {
                Long orgId = requestBalanceParameter.getOrgId();
                if (orgId != null) {
                    orgIds.add(requestBalanceParameter.getOrgId());
                }
                Set<Long> orgIdSet = requestBalanceParameter.getOrgIds();
                if (orgIdSet != null && orgIdSet.size() > 0) {
                    orgIds.addAll(orgIdSet);
                }
                Set<Long> accountIdSet = requestBalanceParameter.getAccountIds();
                if (accountIdSet != null && accountIdSet.size() > 0) {
                    accountIds.addAll(accountIdSet);
                }
                Set<Long> currencySet = requestBalanceParameter.getCurrencyIds();
                if (currencySet != null && currencySet.size() > 0) {
                    currencyIds.addAll(currencySet);
                }
                Long currencyId = requestBalanceParameter.getCurrencyId();
                if (currencyId != null) {
                    currencyIds.add(currencyId);
                }
                // The dates are overwritten on every pass, so only the last request's dates count.
                // With a January request followed by a March request, only the March dates reach
                // the month conversion below.
                startDate = requestBalanceParameter.getStartDate();
                endDate = requestBalanceParameter.getEndDate();
            }

            Date minStartDate = DateUtils.getMinMonthDate(startDate);
            Date maxEndDate = DateUtils.getMaxMonthDate(endDate);

            ICalculateBalanceDao calculateBalanceDao = CalculateBalanceDao.getInstance();
            // The merged organization, account and currency sets go to the DAO as whole sets, not
            // as per-request combinations.
            Map<String, BalanceData> dataSourceBalances = calculateBalanceDao.getDataSource(orgIds, accountIds, currencyIds,
                    BalanceUtil.getTableName(type), BalanceUtil.getEntityName(type), minStartDate, maxEndDate);
            Map<Long, Set<DateRangeBalance>> dateRangBalanceMap =
                    calculateBalanceDao.buildDateRangBalanceByOrgDate(orgIds, minStartDate, maxEndDate);
            Map<String, ResponseBalance> balanceMap = getDealBalances(dataSourceBalances,dateRangBalanceMap);
            return balanceMap;
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }
    }

    /**
     * Same merging as the list getBalances, followed by flattening through convertBalances. An
     * empty list returns an empty list.
     */
    @Override
    public List<ResponseBalances> fetchBalances(List<RequestBalanceParameter> requestBalanceParameters, String type) throws Exception {
        if (requestBalanceParameters.size() == 0) {
            return new ArrayList<>(2);
        }
        try {
            Set<Long> orgIds = new HashSet<>(requestBalanceParameters.size());
            Set<Long> accountIds = new HashSet<>(requestBalanceParameters.size());
            Set<Long> currencyIds = new HashSet<>(requestBalanceParameters.size());
            Date startDate = null;
            Date endDate = null;
            for (RequestBalanceParameter requestBalanceParameter : requestBalanceParameters) {
                Long orgId = requestBalanceParameter.getOrgId();
                if (orgId != null) {
                    orgIds.add(requestBalanceParameter.getOrgId());
                }
                Set<Long> orgIdSet = requestBalanceParameter.getOrgIds();
                if (orgIdSet != null && orgIdSet.size() > 0) {
                    orgIds.addAll(orgIdSet);
                }
                Set<Long> accountIdSet = requestBalanceParameter.getAccountIds();
                if (accountIdSet != null && accountIdSet.size() > 0) {
                    accountIds.addAll(accountIdSet);
                }
                Set<Long> currencySet = requestBalanceParameter.getCurrencyIds();
                if (currencySet != null && currencySet.size() > 0) {
                    currencyIds.addAll(currencySet);
                }
                Long currencyId = requestBalanceParameter.getCurrencyId();
                if (currencyId != null) {
                    currencyIds.add(currencyId);
                }
                startDate = requestBalanceParameter.getStartDate();
                endDate = requestBalanceParameter.getEndDate();
            }

            Date minStartDate = DateUtils.getMinMonthDate(startDate);
            Date maxEndDate = DateUtils.getMaxMonthDate(endDate);

            ICalculateBalanceDao calculateBalanceDao = CalculateBalanceDao.getInstance();
            Map<String, BalanceData> dataSourceBalances = calculateBalanceDao.getDataSource(orgIds, accountIds, currencyIds,
                    BalanceUtil.getTableName(type), BalanceUtil.getEntityName(type), minStartDate, maxEndDate);
            Map<Long, Set<DateRangeBalance>> dateRangBalanceMap =
                    calculateBalanceDao.buildDateRangBalanceByOrgDate(orgIds, minStartDate, maxEndDate);
            Map<String, ResponseBalance> balanceMap = getDealBalances(dataSourceBalances,dateRangBalanceMap);
            return convertBalances(balanceMap, type);
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }
    }


    /**
     * Produces one row per Balance. Null responses and empty balance lists are skipped.
     * Organization, account, currency and dates come from each balance itself, and the type comes
     * from the caller.
     */
    private List<ResponseBalances> convertBalances(Map<String, ResponseBalance> balanceMap, String type) {
        List<ResponseBalances> result = new ArrayList<>(64);
        for (Map.Entry<String, ResponseBalance> balanceEntry : balanceMap.entrySet()) {
            ResponseBalance responseBalance = balanceEntry.getValue();
            if (responseBalance == null) {
                continue;
            }
            List<Balance> balances = responseBalance.getBalances();
            if (balances == null || balances.size() == 0) {
                continue;
            }
            for (Balance balance : balances) {
                ResponseBalances responseBalances = new ResponseBalances();
                responseBalances.setOrgId(balance.getOrgId());
                responseBalances.setAccountId(balance.getAccountId());
                responseBalances.setCurrencyId(balance.getCurrencyId());
                responseBalances.setStartDate(balance.getStartDate());
                responseBalances.setEndDate(balance.getEndDate());
                // The type is the caller's argument, because Balance carries no type of its own
                // here.
                responseBalances.setType(type);
                responseBalances.setBalance(balance);
                result.add(responseBalances);
            }
        }
        return result;
    }

    /**
     * For each source key, each date range of its organization gets a balance: the stored one, a
     * copy carried forward from an earlier period, or zero. The source BalanceData objects are
     * changed in place, since filled start dates and balances are added to them.
     */
    private Map<String, ResponseBalance> getDealBalances(Map<String, BalanceData> dataSourceBalances,
                                                         Map<Long, Set<DateRangeBalance>> dateRangBalanceMap)
            throws Exception {
        Map<String, ResponseBalance> responseBalances = new HashMap<>(32);
        try {
            // Empty source data returns an empty map at once.
            if (dataSourceBalances.size() == 0) {
                return new HashMap<>(2);
            }
            for (Map.Entry<String, BalanceData> dataSourceBalance : dataSourceBalances.entrySet()) {
                String latKeys = dataSourceBalance.getKey();
                BalanceData balanceData = dataSourceBalance.getValue();
                Set<Date> startDates = balanceData.getStartDates();
                List<Balance> balances = balanceData.getBalances();
                // A key with no balances gets no entry in the result at all.
                if (balances.size() == 0) {
                    continue;
                }
                Long orgId = balanceData.getOrgId();
                // A key whose organization has no date ranges is also left out of the result.
                Set<DateRangeBalance> dateRangeBalances = dateRangBalanceMap.get(orgId);
                if (dateRangeBalances == null || dateRangeBalances.size() == 0) {
                    continue;
                }
                // One ResponseBalance per source key, created the first time the key is seen.
                // Every range of that key is added to it.
                ResponseBalance responseBalance = responseBalances.get(latKeys);
                if (responseBalance == null) {
                    responseBalance = new ResponseBalance();
                    responseBalances.put(latKeys, responseBalance);
                }
                for (DateRangeBalance dateRangeBalance : dateRangeBalances) {
                    Date sDate = dateRangeBalance.getStartDate();
                    Date eDate = dateRangeBalance.getEndDate();
                    // Looks up a balance stored for the range's start date. Only a match on that
                    // date takes this branch.
                    Balance balance = balanceData.getBalance(sDate);
                    if (balance != null) {
                        responseBalance.setBalances(balance);
                        responseBalance.setStartDates(sDate);
                        responseBalance.setEndDates(eDate);
                    } else {
                        // 该期间无余额时，沿用前一期间的余额，没有则补零
                        startDates.add(sDate);
                        // The range start is added to startDates before the lookup. If preDate
                        // returns sDate itself, the check below treats that as having no earlier
                        // period.
                        Date preDate = DateUtils.preDate(startDates, sDate);
                        balance = balanceData.getBalance(preDate);
                        // Carries forward only when an earlier date was found and a balance exists
                        // for it. Otherwise the range falls to the all-zero branch.
                        if (preDate.getTime() != sDate.getTime() && balance != null) {
                            Balance nBalance = new Balance();
                            nBalance.setId(balance.getId());
                            nBalance.setOrgId(balance.getOrgId());
                            nBalance.setOrgName(balance.getOrgName());
                            nBalance.setAccountId(balance.getAccountId());
                            nBalance.setCurrencyId(balance.getCurrencyId());
                            nBalance.setCurrencyName(balance.getCurrencyName());
                            nBalance.setStartDate(sDate);
                            nBalance.setEndDate(eDate);
                            // The earlier closing balance becomes both opening and closing, with
                            // no payments, receipts or strokes. For example, if the earlier
                            // balance closed at 500, this range gets monthStart 500, monthBalance
                            // 500, pay 0, revenue 0 and stroke 0.
                            nBalance.setMonthStart(balance.getMonthBalance());
                            nBalance.setMonthBalance(balance.getMonthBalance());
                            nBalance.setPayAmount(BigDecimal.ZERO);
                            nBalance.setRevenueAmount(BigDecimal.ZERO);
                            nBalance.setStroke(0);
                            // Stored back into balanceData, so later lookups on that object find
                            // this filled period.
                            balanceData.setBalance(nBalance);

                            responseBalance.setBalances(nBalance);
                            responseBalance.setStartDates(sDate);
                            responseBalance.setEndDates(eDate);
                        } else {
                            // The zero balance sets no id, organization, account or currency. Rows
                            // built from it by convertBalances carry whatever defaults Balance has
                            // for those fields.
                            balance = new Balance();
                            balance.setStartDate(sDate);
                            balance.setEndDate(eDate);
                            balance.setMonthStart(BigDecimal.ZERO);
                            balance.setMonthBalance(BigDecimal.ZERO);
                            balance.setPayAmount(BigDecimal.ZERO);
                            balance.setRevenueAmount(BigDecimal.ZERO);
                            balance.setStroke(0);
                            balanceData.setBalance(balance);

                            responseBalance.setBalances(balance);
                            responseBalance.setStartDates(sDate);
                            responseBalance.setEndDates(eDate);
                        }
                    }
                }
            }
            return responseBalances;
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }
    }

    /**
     * Builds a one-entry map holding the seed balance for a single init log entry. As a side
     * effect it adds the entry's organization to the caller's orgIds, and it does so before the
     * account check.
     */
    private Map<String, BalanceData> balance4InitOrAnti(BalanceInitOrAnti.BalanceInitOrAntiInit bai, Set<Long> orgIds) {
        Map<String, BalanceData> initBalanceData = new HashMap<>();

        Long orgId = bai.getOrg().getLong("id");
        // 组织集合。先塞入
        orgIds.add(orgId);
        String balanceType = bai.getBalanceType();

        DynamicObject account = null;
        // Cash balance types take the cash account. Every other type takes the bank account.
        if (BalanceType.CASH.getValue().equals(balanceType)){
            account = bai.getCashAcct();
        } else {
            account = bai.getBankAcct();
        }

        // A missing account yields an empty map, which doInitOrAntiInit logs and skips.
        if(account == null){
            // 如果账户不存在，则忽略这条数据
           return new HashMap<>(2);
        }
        // The reset flag covers RESET, INIT_STATE and START_STATE but not INIT_CASH. An INIT_CASH
        // entry therefore gets "BALANCE_INIT" from doInitOrAntiInit while its reset flag stays
        // false.
        boolean isReset = false;
        String formType = bai.getFormType();
        if (FromType.RESET.getValue().equals(formType) || FromType.INIT_STATE.getValue().equals(formType)
                || FromType.START_STATE.getValue().equals(formType)) {
            isReset = true;
        }
        Long accId = account.getLong("id");
        Long currencyId = bai.getCurrency().getLong("id");

        // The key is joined with "_" from organization, account and currency, in that order.
        String latKey = StringUtils.joinKeyString("_", orgId, accId, currencyId);
        // The map was just created, so this lookup always misses and creates the single
        // BalanceData.
        BalanceData balanceData = initBalanceData.get(latKey);
        if (balanceData == null) {
            balanceData = new BalanceData();
            initBalanceData.put(latKey, balanceData);
        }
        // The entry's own id is recorded on the balance.
        Set<Long> initLogIds = new HashSet<>(2);
        initLogIds.add(bai.getId());

        DynamicObject period = bai.getPeriod();

        // The entry's amount is both the opening and the closing balance, with zero payments,
        // receipts and strokes. Dates, year and month come from the period's begindate, enddate,
        // periodyear and periodnumber.
        Balance balance = new Balance();
        String type = bai.getBalanceType();
        String tableName = BalanceUtil.getTableName(type);
        balance.setBalanceTableName(tableName);// 余额表标识
        balance.setOrgId(orgId); // 组织
        balance.setAccountId(accId); // 账户
        balance.setCurrencyId(currencyId); // 币别
        balance.setMonthStart(bai.getAmount());
        balance.setMonthBalance(bai.getAmount());
        balance.setPayAmount(BigDecimal.ZERO);
        balance.setRevenueAmount(BigDecimal.ZERO);
        balance.setStartDate(period.getDate("begindate"));
        balance.setEndDate(period.getDate("enddate"));
        balance.setYear(period.getInt("periodyear"));
        balance.setMonth(period.getInt("periodnumber"));
        balance.setReset(isReset); //是否重算
        balance.setStroke(0);
        balance.setInitLogIds(initLogIds);

        // The balance and its start date are both set on balanceData, using the same period
        // begindate.
        balanceData.setBalance(balance);
        balanceData.setStartDate(period.getDate("begindate"));

        return initBalanceData;
    }


    /**
     * Adds to the daily balances the periods that the source has and the daily data lacks, one
     * dimension key at a time. Keys present only in the source are logged and left alone, since no
     * daily BalanceData is created for them.
     */
    private void compareDailyAndSourceData(Map<String, BalanceData> dataSourceBalances,
                                           Map<String, BalanceData> dailyBalances, Date startDate) {
        for (Map.Entry<String, BalanceData> dataSourceBalance : dataSourceBalances.entrySet()) {
            String lat = dataSourceBalance.getKey();
            BalanceData balanceData = dataSourceBalance.getValue();
            BalanceData dailyBalanceData = dailyBalances.get(lat);
            if (dailyBalanceData == null) {
                logger.info("余额表中不存在维度为：{}的数据", lat);
                continue;
            }
            Set<Date> balanceDataStartDate = balanceData.getStartDates();
            Set<Date> dailyBalanceDataStartDate = dailyBalanceData.getStartDates();
            // The two checks together let a key through only when the daily data has strictly
            // fewer start dates than the source. With equal counts the key is skipped even if the
            // dates differ. For example, source {Jan, Feb, Mar} against daily {Jan, Feb} goes on
            // to computeInSourceData.
            if (dailyBalanceDataStartDate.size() > balanceDataStartDate.size()) {
                continue;
            }
            if (dailyBalanceDataStartDate.size() >= balanceDataStartDate.size()) {
                continue;
            }

            computeInSourceData(balanceDataStartDate, dailyBalanceDataStartDate,
                    balanceData, dailyBalanceData, startDate);
        }
    }

    /**
     * Works on a copy of the source start dates, minus those already in the daily data and those
     * before startDate. Each remaining date with a source balance gets a zero-amount daily
     * balance. For example, source {Jan, Feb, Mar}, daily {Mar} and a startDate of Feb 1 leave
     * only Feb.
     */
    private void computeInSourceData(Set<Date> balanceDataStartDate,
                                     Set<Date> dailyBalanceDataStartDate,
                                     BalanceData balanceData,
                                     BalanceData dailyBalanceData,
                                     Date startDate) {
        // Copying keeps balanceData's own start-date set unchanged by the removals.
        Set<Date> remainDate = new HashSet<>(balanceDataStartDate);
        remainDate.removeAll(dailyBalanceDataStartDate);
        Set<Date> moreThanDate = new HashSet<>(16);
        for (Date date : remainDate) {
            // The comparison is strict, so a period starting exactly on startDate is kept.
            if (date.getTime() < startDate.getTime()) {
                moreThanDate.add(date);
            }
        }
        remainDate.removeAll(moreThanDate);
        for (Date sourceStartDate : remainDate) {
            Balance sourceBalance = balanceData.getBalance(sourceStartDate);
            // A date with no source balance is skipped, and no daily entry is made for it.
            if (sourceBalance == null) {
                continue;
            }
            Balance balance = new Balance();
            balance.setBalanceTableName(sourceBalance.getBalanceTableName());
            balance.setOrgId(sourceBalance.getOrgId());
            balance.setAccountId(sourceBalance.getAccountId());
            balance.setCurrencyId(sourceBalance.getCurrencyId());
            // Closing, payment and receipt amounts are zero, and monthStart is not set.
            // Dimensions, dates, year, month, stroke and the reset flag are copied from the source
            // balance.
            balance.setMonthBalance(BigDecimal.ZERO);
            balance.setPayAmount(BigDecimal.ZERO);
            balance.setRevenueAmount(BigDecimal.ZERO);
            balance.setStartDate(sourceBalance.getStartDate());
            balance.setEndDate(sourceBalance.getEndDate());
            balance.setYear(sourceBalance.getYear());
            balance.setMonth(sourceBalance.getMonth());
            balance.setStroke(sourceBalance.getStroke());
            balance.setReset(sourceBalance.getReset());
            // Added to the daily BalanceData that reCalculate then passes to the
            // "BALANCE_RECALCULATE" calculator.
            dailyBalanceData.setBalance(balance);
        }
    }
}
