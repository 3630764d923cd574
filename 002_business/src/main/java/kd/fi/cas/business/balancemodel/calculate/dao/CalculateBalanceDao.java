/*
 * Loads cash, bank-journal, bank-statement and balance records through BusinessDataServiceHelper
 * and turns them into maps of BalanceData, each keyed by the org, account and currency ids joined
 * with "_". Stored balance rows go through dealDateSource from every getDataSource variant.
 * balanceData4Daily turns journal or statement rows into per-period movements, and balanceData4Log
 * does the same for unprocessed occurrence logs. buildDateRangBalanceByOrgDate supplies each org's
 * accounting period ranges, and balance4InitORAnti reads pending init and anti-init logs. The
 * class keeps no mutable fields, and every call builds and returns new collections, so calls need
 * no particular order.
 */
package kd.fi.cas.business.balancemodel.calculate.dao;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceInitOrAnti;
import kd.fi.cas.business.balancemodel.calculate.dto.DateRangeBalance;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 * 计算余额的重要数据获取dao
 *
 */
public class CalculateBalanceDao implements ICalculateBalanceDao {

	/**
	 * Records rows that are skipped because their account or currency id cannot be resolved, and
	 * rows whose org or account reference is missing.
	 */
	private static final Log logger = LogFactory.getLog(CalculateBalanceDao.class);
    /**
     * Field list shared by all getDataSource variants. It must contain every field dealDateSource
     * reads, or those reads will find no loaded value; isupgrade is loaded here but not read in
     * this class.
     */
    private final static String balanceProperties = "id, org, account, currency, monthstart, monthbalance, " +
            "startdate, year, month, enddate, payamount, revenueamount, stroke, isreset, isupgrade";
    /**
     * Fields loaded from cas_balancelog_occur by balanceData4Log; balancetype and isdo are also
     * the fields its filter tests.
     */
    private final static String balanceLogProperties = "id, org, bankacct, cashacct, currency, bizdate, " +
            "amount, isdebit, sourcebillid, sourcebillno, count, isdo, operatetype, balancetype";
	
    /**
     * Holder idiom: INSTANCE is created the first time Singleton is touched, and JVM class
     * initialisation makes that creation happen once even under concurrent first calls.
     */
    static class Singleton {
        private static final CalculateBalanceDao INSTANCE = new CalculateBalanceDao();
    }  

    /**
     * Returns the one shared instance; because the class holds no per-call state, concurrent
     * callers do not interfere through it.
     */
    public static CalculateBalanceDao getInstance() {  
        return Singleton.INSTANCE;  
    }  

    /**
     * 按组织查询余额数据
     * @param orgIds
     * @param tableName
     * @return
     */
    public Map<String, BalanceData> getDataSource(final Set<Long> orgIds, String tableName, String entityName){
        // Only the org is filtered, so balance rows of every period for those orgs are loaded.
        QFilter qFilter = new QFilter("org", "in", orgIds);
        QFilter[] qFilters = {qFilter};

        DynamicObject[] dataSet = BusinessDataServiceHelper.load(entityName,
                balanceProperties,
                qFilters);

        // tableName plays no part in the query; dealDateSource only stamps it on each Balance and
        // puts it in log messages.
        return dealDateSource(dataSet, tableName);
    }

    public Map<String, BalanceData> getDataSource(final Set<Long> orgIds, final Set<Long> accountIds,
                                                  final Set<Long> currencyIds, String tableName, String entityName,
                                                  Date minStartDate, Date maxEndDate){
        // Only an upper bound on enddate is applied, so every balance period ending on or before
        // maxEndDate is returned. A null or empty id set below adds no condition and so matches
        // any value.
        QFilter qFilter = new QFilter("enddate", "<=", maxEndDate);

        if (orgIds != null && orgIds.size() > 0){
            qFilter.and(new QFilter("org", "in", orgIds));
        }
        if ( accountIds != null && accountIds.size() > 0 ){
            qFilter.and("account", "in", accountIds);
        }

        if (currencyIds != null && currencyIds.size() > 0){
            qFilter.and("currency", "in", currencyIds);
        }
        QFilter[] qFilters = {qFilter};

        DynamicObject[] dataSet = BusinessDataServiceHelper.load(entityName,
                balanceProperties,
                qFilters);

        return dealDateSource(dataSet, tableName);
    }

    public Map<String, BalanceData> getDataSource(final Long orgId, final Long accountId,
                                                  final Long currencyId, String tableName, String entityName,
                                                  Date minStartDate, Date maxEndDate){
        // Single-id variant: org is required, while a null account or currency id leaves that
        // dimension unfiltered.
        QFilter qFilter = new QFilter("org", "=", orgId);

        if (accountId != null){
            qFilter.and(new QFilter("account", "=", accountId));
        }

        if (currencyId != null){
            qFilter.and(new QFilter("currency", "=", currencyId));
        }
        qFilter.and(new QFilter("startdate", ">=", minStartDate)
                .and( new QFilter("enddate", "<=", maxEndDate) )
                .or(new QFilter("enddate", "<=", maxEndDate))
        );
        QFilter[] qFilters = {qFilter};

        DynamicObject[] dataSet = BusinessDataServiceHelper.load(entityName,
                balanceProperties,
                qFilters);

        return dealDateSource(dataSet, tableName);
    }

    /**
     * List-based variant; each QFilter in the list is passed as its own array element, and load
     * requires all of them. Empty or null account and currency lists add no condition.
     */
    public Map<String, BalanceData> getDataSourceBatch(final List<Long> orgIds, List<Long> accountIds,
                                                  List<Long> currencyIds, String tableName, String entityName,
                                                  Date minStartDate, Date maxEndDate){
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("org", "in", orgIds));
        qFilters.add(new QFilter("startdate", ">=", minStartDate));
        qFilters.add(new QFilter("enddate", "<=", maxEndDate));
        qFilters.add(new QFilter("startdate", ">=", minStartDate));

        if (EmptyUtil.isNoEmpty(accountIds)){
            qFilters.add(new QFilter("account", "in", accountIds));
        }

        if (EmptyUtil.isNoEmpty(currencyIds)){
            qFilters.add(new QFilter("currency", "in", currencyIds));
        }

        DynamicObject[] dataSet = BusinessDataServiceHelper.load(entityName,
                balanceProperties,
                qFilters.toArray(new QFilter[0]));

        return dealDateSource(dataSet, tableName);
    }

    
    /**
     * 获取未处理的日志id
     * @return
     */
    public Set<Long> getUndoBalanceLogIds() throws Exception {
        // isdo equal to "0" marks occurrence logs that are not yet processed; only the id column
        // is loaded because only ids are returned.
        DynamicObject[] undoBalanceLog = BusinessDataServiceHelper.load("cas_balancelog_occur", "id",
                new QFilter[]{new QFilter("isdo", "=", "0")});

        // Collecting into a set drops duplicate ids, and no matching rows gives an empty set
        // rather than null.
        Set<Long> undoBalanceLogIds = Arrays.stream(undoBalanceLog)
                .map(o -> o.getLong("id"))
                .collect(Collectors.toSet());
        return undoBalanceLogIds;
    }
    
    /**
     * 处理查询的数据
     * dataSet: 查询出来的数据
     * tableName: 查询时的表相关赋值
     */
    private Map<String, BalanceData> dealDateSource(DynamicObject[] dataSet, String tableName){
        // Result keyed by org_account_currency; the same key shape is built in balanceData4Daily
        // and balanceData4Log, so maps from the different sources can be matched entry for entry.
        Map<String, BalanceData> dataSourceBalances = new HashMap<>(32);

        for (DynamicObject data : dataSet){
            Long orgId = null;

            // The org may come back as a loaded reference or only as the raw org_id column; in the
            // fallback case orgName stays "" because no name is available.
            DynamicObject org = data.getDynamicObject("org");
            String orgName = "";

            if (org != null && EmptyUtil.isNoEmpty(org) ) {
                orgId = org.getLong("id");
                orgName = org.getString("name");
            }else {
                orgId = data.getLong("org_id");
            }

            DynamicObject account = data.getDynamicObject("account");
            Long accountId = null;
            if (account != null && EmptyUtil.isNoEmpty(account) ) {
                accountId = account.getLong("id");
            }else {
                accountId = data.getLong("account_id");
            }

            // A row with no resolvable account cannot form a key, so it is logged and dropped
            // rather than stored under a partial key.
            if (accountId == null){
                logger.error("do dealDateSource method , the org:{}, table name:{}, accountId is null .....",orgId, tableName);
                continue;
            }

            Long currencyId = null;
            String currencyName = null;
            DynamicObject currency = data.getDynamicObject("currency");
            if (currency != null && EmptyUtil.isNoEmpty(currency) ){
                currencyId = currency.getLong("id");
                currencyName = currency.getString("name");
            }else {
                // When the currency reference is not loaded, the id comes from currency_id and the
                // name is fetched from the bd_currency cache; only the first name found is used,
                // and currencyName stays null if the cache returns nothing.
                currencyId = data.getLong("currency_id");
                List<String> curNameList = new ArrayList<>(10);
                Map<Object, DynamicObject> currencyMap =   BusinessDataServiceHelper.loadFromCache("bd_currency", "name", new QFilter[]{new QFilter("id","=", currencyId)});
                if (currencyMap != null && currencyMap.size() > 0 ){
                    for (DynamicObject cur : currencyMap.values()){
                        curNameList.add(cur.getString("name"));
                    }
                }
                if (curNameList.size() > 0) {
                    currencyName = curNameList.get(0);
                }

            }

            // As with the account, a row without a currency id is logged and skipped.
            if (currencyId == null){
                logger.error("do dealDateSource method , the org:{}, table name:{}, currencyId is null .....",orgId, tableName);
                continue;
            }

            // Key built from the three ids with "_" as separator; rows of different periods for
            // the same org, account and currency share one BalanceData.
            String latKey = StringUtils.joinKeyString("_",orgId,accountId, currencyId);
            BalanceData balanceData = dataSourceBalances.get(latKey);
            if ( balanceData == null ){
                balanceData = new BalanceData();
                dataSourceBalances.put(latKey, balanceData);
            }

            // setStartDate is called once per row, so when several rows share a key, the start
            // date of the last row processed is the one passed last.
            Date startDate = data.getDate("startdate");

            balanceData.setStartDate(startDate);

            // One Balance per loaded row. It carries the row id and the tableName label, so later
            // steps can tell which stored row and table it came from.
            Balance balance = new Balance();
            balance.setBalanceTableName(tableName);
            balance.setBalanceKey(latKey);
            balance.setId(data.getLong("id"));
            balance.setOrgId(orgId);
            balance.setOrgName(orgName);
            balance.setAccountId(accountId);
            balance.setCurrencyId(currencyId);
            balance.setCurrencyName(currencyName);
            balance.setMonthStart(data.getBigDecimal("monthstart"));
            balance.setMonthBalance(data.getBigDecimal("monthbalance"));
            balance.setStartDate(startDate);
            balance.setEndDate(data.getDate("enddate"));
            balance.setYear(data.getInt("year"));
            balance.setMonth(data.getInt("month"));
            balance.setPayAmount(data.getBigDecimal("payamount"));
            balance.setRevenueAmount(data.getBigDecimal("revenueamount"));
            balance.setStroke(data.getInt("stroke"));
            balance.setReset( data.getBoolean("isreset"));

            // Every row's Balance is handed to the shared BalanceData for its key; how several
            // periods under one key are kept or combined is decided inside BalanceData.setBalance.
            balanceData.setBalance(balance);
            balanceData.setEndDate(data.getDate("enddate"));
            balanceData.setOrgId(orgId);
        }
        return dataSourceBalances;
    }


    /**
     * 每月余额重新计算
     * 按组织和期间获取余额表的业务数据，并计算当期余额
     * @param type
     */
    public Map<String, BalanceData> balanceData4Daily(RequestBalanceParameter requestBalanceParameter, final String type, String balanceTableName) {
        // The request's orgId is used for the query filter and in log messages; the org id read
        // from each row (orgID below) is the one used for keys and period lookups.
        Long orgId = requestBalanceParameter.getOrgId();
        Set<Long> accountIds = requestBalanceParameter.getAccountIds();
        Long currency = requestBalanceParameter.getCurrencyId();
        Date queryStartDate = requestBalanceParameter.getStartDate();
        Date queryEndDate = requestBalanceParameter.getEndDate();
        boolean computeCurrent = requestBalanceParameter.getRecomputeCurrent();
        // Only one reset source is read: bank statements (STATE) use startInitState, and every
        // other type uses resetJournals. The unused variable stays null and its check below is
        // skipped.
        Map<Long, DynamicObject> startInitState = null;
        Map<String, Boolean> resetJournals = null;
        if (BalanceType.STATE.getValue().equals(type)){
        	startInitState = requestBalanceParameter.getStartInitState();
        }else {
        	resetJournals = requestBalanceParameter.getResetJournals();
        }

        QFilter qFilter = new QFilter("org", "=", orgId);

        if ( currency != null ){
            qFilter.and(new QFilter("currency", "=", currency));
        }
        // With recomputeCurrent set, rows are bounded to the query start and end dates inclusive;
        // otherwise only the start date is applied, so every later row is included. Statements are
        // filtered on bizdate and journals on bookdate.
        if (computeCurrent){
            if ( BalanceType.STATE.getValue().equals(type) ){
                qFilter.and(new QFilter("bizdate", ">=", queryStartDate)).
                        and(new QFilter("bizdate", "<=", queryEndDate));
            }else {
                qFilter.and(new QFilter("bookdate", ">=", queryStartDate)).
                        and(new QFilter("bookdate", "<=", queryEndDate));
            }
        }else {
            if ( BalanceType.STATE.getValue().equals(type)){
                qFilter.and(new QFilter("bizdate", ">=", queryStartDate));
            }else{
                qFilter.and(new QFilter("bookdate", ">=", queryStartDate));
            }

        }


        // Cash journals link accounts through accountcash; bank journals and statements both use
        // accountbank.
        if (accountIds != null && accountIds.size() > 0){
            List<Long> accountListIds = new ArrayList<Long>(accountIds.size());
            accountListIds.addAll(accountIds);
            if ( BalanceType.CASH.getValue().equals(type)){
                qFilter.and(new QFilter("accountcash", "in", accountListIds));
            }else {
                qFilter.and(new QFilter("accountbank", "in", accountListIds));
            }
        }

        // The selected fields must match what the loop reads: accountcash for CASH, and bizdate
        // rather than bookdate for the statement case.
        String properties = "";
        if ( BalanceType.CASH.getValue().equals(type)) {
            properties = "id, org, accountcash, currency, bookdate, debitamount, creditamount";
        }else if (BalanceType.JOURNAL.getValue().equals(type)){
            properties = "id, org, accountbank, currency, bookdate, debitamount, creditamount";
        }else {
            properties = "id, org, accountbank, currency, bizdate, debitamount, creditamount";
        }

        // Picks the source entity from type; this is separate from the balanceTableName argument,
        // which is only stamped on each resulting Balance.
        String tableName = "";
        if ( BalanceType.CASH.getValue().equals(type)){
            tableName = "cas_cashjournal";
        }else if (BalanceType.JOURNAL.getValue().equals(type)){
            tableName = "cas_bankjournal";
        }else if (BalanceType.STATE.getValue().equals(type)){
            tableName = "cas_bankstatement";
        }

        DynamicObject[] dataSet = BusinessDataServiceHelper.load(tableName,
                properties,
                new QFilter[]{ qFilter });


        Map<String, BalanceData> dailyBalances = new HashMap<>(32);
        for (DynamicObject data : dataSet){

            // orgID is taken from the row, with the raw org_id column as fallback when the
            // reference is not loaded.
            Long orgID = null;
            DynamicObject org = data.getDynamicObject("org");
            if (org != null && EmptyUtil.isNoEmpty(org)){
                orgID = org.getLong("id");
            }else {
                logger.warn("do method of balanceData4Daily ,the org is null, so get org_id, org:{}, type:{}", orgId, type);
                orgID = data.getLong("org_id");
            }

            Long acctId = null;
            DynamicObject account = null;
            if ( BalanceType.CASH.getValue().equals(type)){
                account = data.getDynamicObject("accountcash");
                if (account != null && EmptyUtil.isNoEmpty(account) ){
                    acctId = account.getLong("id");
                }else {
                    logger.warn("do method of balanceData4Daily ,the account is null, so get accountcash_id, org:{}, type:{}", orgId, type);
                    acctId = data.getLong("accountcash_id");
                }
            }else {
                account = data.getDynamicObject("accountbank");
                if (account != null && EmptyUtil.isNoEmpty(account) ){
                    acctId = account.getLong("id");
                }else {
                    logger.warn("do method of balanceData4Daily ,the account null, so get accountbank_id, org:{}, type:{}", orgId, type);
                    acctId = data.getLong("accountbank_id");
                }
            }

            // Rows without an account id are dropped after an error log, because they cannot form
            // a key.
            if (acctId == null) {
                logger.error("do method of balanceData4Daily ,the acctId is null, org:{}, type:{}", orgId, type);
                continue;
            }

            DynamicObject currencyObject = data.getDynamicObject("currency");
            Long currencyId = null;
            if (currencyObject != null && EmptyUtil.isNoEmpty(currencyObject)){
                currencyId = currencyObject.getLong("id");
            }else {
                currencyId = data.getLong("currency_id");
            }

            if (currencyId == null){
                logger.warn("do method of balanceData4Daily ,the currencyId is null, org:{}, type:{}", orgId, type);
                continue;
            }
            // The row's own date, bizdate for statements and bookdate for journals, selects the
            // accounting period below.
            Date date = null;
            if (BalanceType.STATE.getValue().equals(type) ){
                date = data.getDate("bizdate");
            }else {
                date = data.getDate("bookdate");
            }

            // Looks up the period for each row from its org and date; the period supplies the
            // begin and end dates, year, period number and the period id used for reset matching.
            DynamicObject period = PeriodHelper.getPeriodByDate(orgID, date);

            Date startDate = period.getDate("begindate");

            String latKey = StringUtils.joinKeyString("_", orgID, acctId, currencyId);

            BalanceData balanceData = dailyBalances.get(latKey);
            if (balanceData == null){
                balanceData = new BalanceData();
                dailyBalances.put(latKey, balanceData);
            }

            BigDecimal debitAmount = data.getBigDecimal("debitamount");
            BigDecimal creditAmount = data.getBigDecimal("creditamount");

            // Sign convention: for journals a debit raises the balance and a credit lowers it; for
            // statements it is reversed. Example: a journal row with debit 100 and credit 0 gives
            // amount 100, while the same figures on a statement give amount -100.
            BigDecimal  amount = BigDecimal.ZERO;
            if ( BalanceType.STATE.getValue().equals(type)){
                if (BigDecimal.ZERO.compareTo(debitAmount) != 0){
                    amount = amount.subtract(debitAmount);
                }
                if (BigDecimal.ZERO.compareTo(creditAmount) != 0 ){
                    amount = amount.add(creditAmount);
                }
            }else {
                if (BigDecimal.ZERO.compareTo(debitAmount) != 0  ){
                    amount = amount.add(debitAmount);
                }
                if (BigDecimal.ZERO.compareTo(creditAmount) != 0 ){
                    amount = amount.subtract(creditAmount);
                }
            }

            // Pay and receive hold unsigned amounts. A journal debit of 100 becomes receiveAmount
            // 100 and payAmount 0; a statement debit of 100 becomes payAmount 100 and
            // receiveAmount 0.
            BigDecimal payAmount = BigDecimal.ZERO;
            BigDecimal receiveAmount = BigDecimal.ZERO;

            if (BigDecimal.ZERO.compareTo(debitAmount) != 0){
                if (BalanceType.STATE.getValue().equals(type)){
                    payAmount = debitAmount;
                }else {
                    receiveAmount = debitAmount;
                }
            }

            if (BigDecimal.ZERO.compareTo(creditAmount) != 0){
                if ( BalanceType.STATE.getValue().equals(type)){
                    receiveAmount = creditAmount;
                }else {
                    payAmount = creditAmount;
                }
            }


            Balance balance = new Balance();
            balance.setBalanceTableName(balanceTableName);
            balance.setOrgId(orgID);
            balance.setAccountId(acctId);
            balance.setCurrencyId(currencyId);
            balance.setMonthBalance(amount);
            balance.setPayAmount(payAmount);
            balance.setRevenueAmount(receiveAmount);
            balance.setStartDate(startDate);
            balance.setEndDate(period.getDate("enddate"));
            balance.setYear(period.getInt("periodyear"));
            balance.setMonth(period.getInt("periodnumber"));
            // Each source row counts as one stroke, whereas log rows in balanceData4Log take
            // theirs from the count field.
            balance.setStroke(1);
            balance.setReset(false);

            // A statement row is marked reset when its period id equals the org's initial start
            // period id in startInitState; orgs absent from that map keep reset false.
            if (startInitState != null && startInitState.size() > 0){
                DynamicObject initStartPeriod = startInitState.get(orgID);
                if (initStartPeriod != null  && EmptyUtil.isNoEmpty(initStartPeriod)){
                    Long initStartPeriodId = initStartPeriod.getLong("id");
                    Long periodId = period.getLong("id");
                    if (initStartPeriodId.compareTo(periodId) == 0 ){
                        balance.setReset(true);
                    }
                }
            }

            // A journal row is marked reset when resetJournals holds true under
            // type_org_account_currency_periodId for this row. A missing key or a false value
            // leaves reset false.
            if (resetJournals != null && resetJournals.size() > 0){
                Long periodId = period.getLong("id");
                String strKey = StringUtils.joinKeyString("_", type, orgID, acctId, currencyId, periodId  );
                if (resetJournals.get(strKey) != null && resetJournals.get(strKey).booleanValue()){
                    balance.setReset(true);
                }
            }
            // As in dealDateSource, each row's Balance goes to the BalanceData shared by its key,
            // which decides how repeated periods combine.
            balanceData.setBalance(balance);
            balanceData.setStartDate(startDate);
        }
        return dailyBalances;
    }

    /**
     * 读取余额的日志信息
     * @param tableName
     * @param orgIds
     * @return
     */
    public Map<String, BalanceData> balanceData4Log(final String type, String tableName, Set<Long> orgIds){
        // Reads only unprocessed logs (isdo "0") of the requested balance type; no org condition
        // is applied to the query.
        QFilter qFilter = new QFilter("balancetype", "=", type).and(new QFilter("isdo", "=", "0"));
        DynamicObject[]  dataSet = BusinessDataServiceHelper.load("cas_balancelog_occur",
                balanceLogProperties,
                new QFilter[]{qFilter});


        Map<String, BalanceData> logModelBalances = new HashMap<>(32);
        for (DynamicObject data :  dataSet){
            Long orgId =null;
            DynamicObject org = data.getDynamicObject("org");
            if (org != null && EmptyUtil.isNoEmpty(org)){
                orgId = org.getLong("id");
            }else {
                orgId = data.getLong("org_id");
            }
            // orgIds is an output parameter: every log row's org is added to the caller's set,
            // including rows later skipped for a missing account or currency.
            orgIds.add(orgId);

            Long accountId = null;
            // Cash logs reference cashacct; statement and bank journal logs reference bankacct,
            // falling back to the raw _id column when the reference is not loaded.
            if (BalanceType.CASH.getValue().equals(type)){
                DynamicObject cash = data.getDynamicObject("cashacct");
                if (cash != null && EmptyUtil.isNoEmpty(cash)){
                    accountId = cash.getLong("id");
                }else {
                    accountId = data.getLong("cashacct_id");
                }
            }else {
                DynamicObject bank = data.getDynamicObject("bankacct");
                if (bank != null && EmptyUtil.isNoEmpty(bank)){
                    accountId = bank.getLong("id");
                }else {
                    accountId = data.getLong("bankacct_id");
                }
            }
            if (accountId == null){
                logger.error("do balanceData4Log accountId is null, org:{}, type:{}", orgId, type);
                continue;
            }

            Long currencyId = null;
            DynamicObject currency = data.getDynamicObject("currency");
            if (currency != null && EmptyUtil.isNoEmpty(currency)){
                currencyId = currency.getLong("id");
            }else {
                currencyId = data.getLong("currency_id");
            }
            if (currencyId == null){
                logger.error("do balanceData4Log currencyId is null, org:{}, type:{}", orgId, type);
                continue;
            }

            String latKey = StringUtils.joinKeyString("_", orgId, accountId, currencyId);
            BalanceData balanceData = logModelBalances.get(latKey);
            if (balanceData == null){
                balanceData = new BalanceData();
                logModelBalances.put(latKey, balanceData);
            }
            // The log's bizdate chooses the period whose dates, year and number are copied onto
            // the Balance.
            Date date = data.getDate("bizdate");

            DynamicObject period = PeriodHelper.getPeriodByDate(orgId, date);

            Date startDate = period.getDate("begindate");

            BigDecimal payAmount = BigDecimal.ZERO;
            BigDecimal revenueAmount = BigDecimal.ZERO;
            // Unlike balanceData4Daily, payAmount is stored negated here. For a journal log with
            // isdebit false and amount 50: payAmount -50, revenueAmount 0, and monthBalance stays
            // the unsigned 50. For statements the debit and credit roles are swapped.
            boolean isDebit = data.getBoolean("isdebit");
            BigDecimal fAmount = data.getBigDecimal("amount");
            if ( BalanceType.STATE.getValue().equals(type) ){
                if (isDebit){
                    payAmount = fAmount.negate();
                }else {
                    revenueAmount = fAmount;
                }
            }else {
                if (isDebit){
                    revenueAmount = fAmount;
                }else {
                    payAmount = fAmount.negate();
                }
            }

            // The log row's id travels with the Balance, so each balance built from a log can be
            // traced back to the log record it came from.
            Set<Long> balanceLogIds = new HashSet<Long>(2);
            balanceLogIds.add(data.getLong("id"));

            Balance balance = new Balance();
            balance.setBalanceTableName(tableName);
            balance.setAccountId(accountId);
            balance.setOrgId(orgId);
            balance.setCurrencyId(currencyId);
            balance.setStartDate(startDate);
            balance.setEndDate(period.getDate("enddate"));
            balance.setMonthBalance(fAmount);
            balance.setPayAmount(payAmount);
            balance.setRevenueAmount(revenueAmount);
            balance.setYear(period.getInt("periodyear"));
            balance.setMonth(period.getInt("periodnumber"));
            balance.setReset(false);
            // Stroke comes from the log's count field rather than the fixed 1 used for journal
            // rows.
            balance.setStroke( data.getInt("count"));
            balance.setBalanceLogIds(balanceLogIds);
            balanceData.setBalance(balance);
            balanceData.setStartDate(startDate);
        }

        return logModelBalances;
    }

    /**
     * 根据组织和日期区间构建日期区间
     * @param orgIds
     * @param startDate
     * @param endDate
     * @return
     */
    public Map<Long, Set<DateRangeBalance>> buildDateRangBalanceByOrgDate(Set<Long> orgIds, Date startDate, Date endDate){

        // Resolves each org's period type, loads that type's non-adjustment periods lying wholly
        // between startDate and endDate, and groups their date ranges by period type.
        List<Long> orgIdList = new ArrayList<Long>(orgIds.size());
        orgIdList.addAll(orgIds);
        Map<Long, Long> periodTypeMap =  PeriodHelper.getBatchPeriodTypeId(orgIdList);

        // Periods are kept only when they start on or after startDate and end on or before
        // endDate, so a period that straddles either bound is left out.
        QFilter[] filters = new QFilter[]{
                new QFilter("begindate", ">=", startDate),
                new QFilter("enddate", "<=", endDate),
                new QFilter("periodtype", "in", periodTypeMap.values().stream().distinct().collect(Collectors.toList())),
                new QFilter("isadjustperiod", "=", "0")
        };
        // loadFromCache returns the periods keyed by id; periodtype.id is loaded so each period
        // can be grouped by type below.
        Map<Object, DynamicObject> period  = BusinessDataServiceHelper.loadFromCache("bd_period", "periodtype.id,id, begindate, enddate", filters);

        Map<Long, Set<DateRangeBalance>> periodTypeRanges = new HashMap<Long, Set<DateRangeBalance>>(32);
        for (Map.Entry<Object, DynamicObject> entry : period.entrySet() ){
            DynamicObject dynamicValue = entry.getValue();
            Long periodTypeId = dynamicValue.getLong("periodtype.id");
            Date sDate = dynamicValue.getDate("begindate");
            Date eDate = dynamicValue.getDate("enddate");
            // One set per period type. Ranges with identical begin and end dates collapse to a
            // single entry only if DateRangeBalance defines equality on those dates.
            Set<DateRangeBalance> dateRangeBalances =  periodTypeRanges.get(periodTypeId);
            if (dateRangeBalances == null){
                dateRangeBalances = new HashSet<>(16);
                periodTypeRanges.put(periodTypeId, dateRangeBalances);
            }
            dateRangeBalances.add(new DateRangeBalance(sDate, eDate));
        }

        Map<Long, Set<DateRangeBalance>> periodDateRanges =  new HashMap<Long, Set<DateRangeBalance>>(32);
        // Orgs sharing a period type receive the same Set instance, so changing one org's set
        // changes what the other orgs see. An org whose type has no loaded periods maps to null.
        for (long orgId : orgIdList ){
            long periodTypeId = periodTypeMap.get(orgId).longValue();
            Set<DateRangeBalance> dateRangeBalances =  periodTypeRanges.get(periodTypeId);
            periodDateRanges.put(orgId, dateRangeBalances);
        }

        return periodDateRanges;
    }

    /**
     * Loads unprocessed init and anti-init logs ordered by id ascending and adds them to
     * BalanceInitOrAnti in that order. Org, account, currency and period are passed as loaded
     * references rather than reduced to ids.
     */
    public BalanceInitOrAnti balance4InitORAnti() {
        DynamicObject[] initOrAntiInits = BusinessDataServiceHelper.load("cas_balancelog_init",
                "id, org, bankacct, cashacct, currency, " +
                        "amount, isdo, balancetype, period, formtype, creatdate",
                new QFilter[]{
                        new QFilter("isdo", "=", "0")},
                "id ASC");

        BalanceInitOrAnti balanceInitOrAnti = new BalanceInitOrAnti();
        for (DynamicObject initOrAntiInit : initOrAntiInits) {
            BalanceInitOrAnti.BalanceInitOrAntiInit bai = new BalanceInitOrAnti.BalanceInitOrAntiInit();
            bai.setId(initOrAntiInit.getLong("id"));
            bai.setOrg(initOrAntiInit.getDynamicObject("org"));
            bai.setBankAcct(initOrAntiInit.getDynamicObject("bankacct"));
            bai.setCashAcct(initOrAntiInit.getDynamicObject("cashacct"));
            bai.setCurrency(initOrAntiInit.getDynamicObject("currency"));
            bai.setAmount(initOrAntiInit.getBigDecimal("amount"));
            bai.setBalanceType(initOrAntiInit.getString("balancetype"));
            bai.setPeriod(initOrAntiInit.getDynamicObject("period"));
            bai.setFormType(initOrAntiInit.getString("formtype"));
            bai.setCreateDate(initOrAntiInit.getDate("creatdate"));
            balanceInitOrAnti.addBalanceInitOrAnti(bai);
        }
        return balanceInitOrAnti;
    }
}
