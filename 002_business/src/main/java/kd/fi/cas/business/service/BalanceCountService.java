/*
 * Computes bank journal, bank statement and cash journal balances for accounts and currencies up
 * to a date, for one account, one organization or a batch. Most paths first read an initialization
 * record (cas_cashmgtinit, or cas_rec_edc with cas_rec_init for statements). An unfinished
 * initialization falls back to opening balances. A finished one picks a starting period from the
 * start period, the current period and the query date, and BalanceCountHelper rolls that period's
 * figure forward to the date. The balance-model methods group RequestBalanceParameter objects by
 * type, call the calculation service once per type, then add the period's month start to the
 * movement up to the end date.
 */
package kd.fi.cas.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalance;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseMonthBalances;
import kd.fi.cas.business.balancemodel.calculate.service.CalculateBalanceServiceService;
import kd.fi.cas.business.balancemodel.calculate.service.ICalculateBalanceService;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.helper.BalanceCountHelper;
import kd.fi.cas.business.pojo.BalanceRequestParam;
import kd.fi.cas.business.pojo.CalcuteBalancerRequestParam;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BalanceAccHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 * 余额计算实现
 */
public class BalanceCountService implements IBalanceCountService {

    private static final Log logger = LogFactory.getLog(BalanceCountService.class);

    /**
     * Fetched once per service instance from the singleton accessor; getMonthBalance and
     * getMonthBalances send all their balance-model requests through it.
     */
    ICalculateBalanceService calculateBalanceService = CalculateBalanceServiceService.getInstance();

    /**
     * Map key under which getInitBalance stores the journal opening; getJournalBalance reads the
     * same key back.
     */
    private static String JOURNAL="journal";

    /**
     * Map key under which getInitBalance stores the statement opening.
     */
    private static String STATM="statm";

    /**
     * Adds up the journal balance of one bank account over every organization the account helper
     * returns for it. An organization counts only if its cash init is finished, has both periods,
     * its start period begins on or before endDate, and a begin period is found for it. With no
     * qualifying organization the result is zero.
     */
    @Override
    public BigDecimal getJournalBalanceByAccount(Long accountId, Long currencyId, Date endDate) {

        // The organization set becomes an "in" filter, so one load returns the init record of
        // every relevant organization.
        Set<Long> userAuthorityOrgs = AccountBankHelper.getUserAuthorityOrgs(accountId);
        DynamicObject[] inits = BusinessDataServiceHelper.load("cas_cashmgtinit",
                "org,isfinishinit,startperiod,currentperiod,entrybank.bank_journalbalance",
                new QFilter[]{new QFilter("org", "in", userAuthorityOrgs)});
        // Running total across organizations; each qualifying organization's amount is added
        // separately.
        BigDecimal balanceSum =BigDecimal.ZERO;
        if (inits != null && inits.length > 0) {
            for (DynamicObject init : inits) {
                // Organizations still initializing are skipped here, so their opening balances are
                // not counted, unlike in getJournalBalance.
                if (!init.getBoolean("isfinishinit")) {
                    continue;
                }
                // Zero seed handed to the helper, which builds this organization's balance on top
                // of it.
                BigDecimal orgBalance = BigDecimal.ZERO;
                DynamicObject org = init.getDynamicObject("org");
                DynamicObject startPeriod = init.getDynamicObject("startperiod");
                DynamicObject currentPeriod = init.getDynamicObject("currentperiod");
                if (startPeriod == null || currentPeriod == null) {
                    logger.info("===BalanceCountService===getJournalBalanceByAccount==initcash of startperiod or currentperiod is null");
                    continue;
                }
                Date beginDate = startPeriod.getDate("begindate");
                // before is strict, so an endDate on the start period's first day still counts; an
                // earlier date drops this organization.
                if (endDate.before(beginDate)) {
                    logger.info("===BalanceCountService===getJournalBalanceByAccount==endDate before beginDate. endDate:{}, beginDate:{}", endDate, beginDate);
                    continue;
                }
                // The period lookup gets endDate normalized by DateUtils.getDataFormat with the
                // true flag, while the helper below still receives the raw endDate.
                Date date = DateUtils.getDataFormat(endDate, true);
                // The begin period is resolved from the organization's current period and the
                // normalized date; a null result drops the organization.
                DynamicObject beginPeriod = PeriodHelper.getBeginPeriod(org.getLong("id"), currentPeriod, date);
                if (beginPeriod == null) {
                    logger.info("===BalanceCountService===getJournalBalanceByAccount==get journal period is null");
                    continue;
                }
                // The helper takes the zero seed, the begin period, organization, account,
                // currency and endDate, and its result is added to the total.
                orgBalance = BalanceCountHelper.getJournalBalamt(orgBalance, beginPeriod, org.getLong("id"), accountId, currencyId, endDate);
                balanceSum = balanceSum.add(orgBalance);
            }

        }
        logger.info("===BalanceCountService===getJournalBalanceByAccount==result balance:{}",balanceSum);
        return balanceSum;
    }

    /**
     * Applies the same per-organization filters as getJournalBalanceByAccount. Each qualifying
     * organization's amount comes instead from the balance-model helper over startDate to endDate.
     */
    @Override
    public BigDecimal getJournalBalanceByBalanceModel(Long accountId, Long currencyId,Date startDate, Date endDate) {
        Set<Long> userAuthorityOrgs = AccountBankHelper.getUserAuthorityOrgs(accountId);
        DynamicObject[] inits = BusinessDataServiceHelper.load("cas_cashmgtinit",
                "org,isfinishinit,startperiod,currentperiod,entrybank.bank_journalbalance",
                new QFilter[]{new QFilter("org", "in", userAuthorityOrgs)});
        BigDecimal balanceSum =BigDecimal.ZERO;
        if (inits != null && inits.length > 0) {
            for (DynamicObject init : inits) {
                if (!init.getBoolean("isfinishinit")) {
                    continue;
                }
                DynamicObject org = init.getDynamicObject("org");
                DynamicObject startPeriod = init.getDynamicObject("startperiod");
                DynamicObject currentPeriod = init.getDynamicObject("currentperiod");
                if (startPeriod == null || currentPeriod == null) {
                    logger.info("===BalanceCountService===getJournalBalanceByBalanceModel==initcash of startperiod or currentperiod is null");
                    continue;
                }
                Date beginDate = startPeriod.getDate("begindate");
                if (endDate.before(beginDate)) {
                    logger.info("===BalanceCountService===getJournalBalanceByBalanceModel==endDate before beginDate. endDate:{}, beginDate:{}", endDate, beginDate);
                    continue;
                }
                Date date = DateUtils.getDataFormat(endDate, true);
                // The resolved period only decides whether the organization takes part; its value
                // is not passed to the helper below.
                DynamicObject beginPeriod = PeriodHelper.getBeginPeriod(org.getLong("id"), currentPeriod, date);
                if (beginPeriod == null) {
                    logger.info("===BalanceCountService===getJournalBalanceByBalanceModel==get journal period is null");
                    continue;
                }
                // Movement for this organization between startDate and endDate, as computed by the
                // balance-model helper.
                BigDecimal journalBala = BalanceCountHelper.getJournalBalaByBalanceModel(org.getLong("id"), accountId, currencyId, startDate,endDate);
                balanceSum = balanceSum.add(journalBala);
            }
        }
        logger.info("===BalanceCountService===getJournalBalanceByBalanceModel==result balance:{}",balanceSum);
        return balanceSum;

    }

    /**
     * Returns the journal balance of one organization, account and currency up to endDate. A null
     * init gives zero. An unfinished init gives the opening journal figure. A finished init rolls
     * a chosen period forward to endDate.
     */
    @Override
    public BigDecimal getJournalBalance(DynamicObject initObj, Long orgId, Long accountId, Long currencyId, Date endDate) {
        // Default result for every early exit.
        BigDecimal journalbalamt = new BigDecimal("0");

        if(initObj == null) {
            return journalbalamt;
        }
        if(!initObj.getBoolean("isfinishinit")) {
            Map<String, BigDecimal> initBalMap = getInitBalance(orgId, accountId, currencyId);
            // getInitBalance always fills the JOURNAL key, with zero when no init row matches.
            journalbalamt =initBalMap.get(JOURNAL);
            return journalbalamt;
        }

        // 查询初始期间，当前期
        DynamicObject startperiod = initObj.getDynamicObject("startperiod");
        DynamicObject currentperiod = initObj.getDynamicObject("currentperiod");

        // 初始化完成，开始计算日记账余额
        if(initObj.getBoolean("isfinishinit")) {
            // A finished init missing either period yields zero.
            if (startperiod == null || currentperiod == null) {
                return journalbalamt;
            }

            // The start period is only a placeholder; each branch below that carries on replaces
            // it.
            DynamicObject period = startperiod;
            Date currentEndDate = currentperiod.getDate("enddate");
            Date startDate = startperiod.getDate("begindate");
            // 如果查询日期大于当前期间的结束日期，取当前期间
            if (endDate.after(currentEndDate)) {
                period = currentperiod;
            }
            // 如果查询日期在初始期间和当前期间之间，取查询日期所在期间
            else if (endDate.before(startDate)) {
                // A date before the first period's begin date has no journal and stays zero.
                return journalbalamt;
            }else {
                // Period containing endDate; a null here leaves the result at zero through the
                // guard below.
                period = PeriodHelper.getPeriodByDate(orgId, endDate);
            }

            if (period != null) {
                // The helper adds the journal movement from the chosen period to endDate on top of
                // the zero seed.
                journalbalamt = BalanceCountHelper.getJournalBalamt(journalbalamt, period, orgId, accountId, currencyId, endDate);
            }
        }
        return journalbalamt;
    }

    /**
     * Returns the statement balance of one organization, account and currency up to endDate. It
     * needs a cas_rec_edc setting with a reconciliation period and a finished cas_rec_init for
     * that period; without either the result is zero. The start amount is the helper's month start
     * for the begin period, or the init entry's statement balance when no balance row exists; the
     * helper then rolls it to endDate.
     */
    @Override
    public BigDecimal getStatmBalance(Long orgId, Long accountId, Long currencyId, Date endDate) {
        BigDecimal statmntbalamt =  new BigDecimal("0");
        // 查询银行余额初始设置
        QFilter orgFilter = new QFilter("org", "=", orgId);
        // One reconciliation setting per organization is expected; loadSingle returns it or null.
        DynamicObject recEdc = BusinessDataServiceHelper.loadSingle("cas_rec_edc",
                "id, recperiod,startperiod,currentperiod", new QFilter[]{orgFilter});
        if (recEdc == null) {
            logger.info("===getStatmBalance***the balance setting is null");
            return statmntbalamt;
        }

        // 对账期间
        DynamicObject recPeriod = recEdc.getDynamicObject("recperiod");
        if (recPeriod == null) {
            logger.info("===getStatmBalance***the balance setting recPeriod is null");
            return statmntbalamt;
        }

        // 校验当前组织的银行动态初始化是否已完成
        QFilter periodFilter = new QFilter("initperiod", "=", recPeriod.getPkValue());
        QFilter finishinitFilter = new QFilter("isfinishinit", "=", "1");
        DynamicObject[] recInitObject = BusinessDataServiceHelper.load("cas_rec_init", "id, org, entrybank, entrybank.bank_currency, initperiod, entrybank.bank_accountbank , entrybank.bank_statementbalance",
                new QFilter[]{orgFilter, periodFilter, finishinitFilter});
        if (EmptyUtil.isEmpty(recInitObject)) {
            logger.info("===getStatmBalance===the init balance setting is null");
            return statmntbalamt;
        }

        // Dates before the reconciliation period's begin date give zero.
        Date beginDate = recPeriod.getDate("begindate");
        if(endDate.before(beginDate)){
            logger.info("===getStatmBalance===end date before begin data. end Data:{}, begin date:{}", endDate, beginDate);
            return new BigDecimal("0");
        }

        // Unlike the journal paths, the raw endDate is used to resolve the begin period.
        DynamicObject period = PeriodHelper.getBeginPeriod(orgId, recPeriod, endDate);
        if (period == null) {
            logger.info("===getStatmBalance===begin period is null");
            return statmntbalamt;
        }
        // First candidate for the opening: the stored month start of the begin period.
        statmntbalamt = BalanceCountHelper.getStatemMonthStart(orgId, accountId, currencyId, period);

        // Only when the helper finds no balance for that period is the init entry used. Only the
        // first init record's entries are scanned. A later matching entry overwrites an earlier
        // one. With no match the month start is kept.
        if(!BalanceCountHelper.isExistBalnce(orgId, accountId, currencyId, period)){
            DynamicObjectCollection entryBank = recInitObject[0].getDynamicObjectCollection("entrybank");
            for (DynamicObject recInit : entryBank) {
                // account and currency are boxed Longs compared with equals, so the comparison is
                // by value, not by identity.
                Long account = recInit.getDynamicObject("bank_accountbank").getLong("id");
                Long currency = recInit.getDynamicObject("bank_currency").getLong("id");
                if(accountId.equals(account) && currencyId.equals(currency)){
                    statmntbalamt = recInit.getBigDecimal("bank_statementbalance");
                }
            }
        }
        // Adds the statement movement from the begin period to endDate onto the chosen opening.
        statmntbalamt=  BalanceCountHelper.getStatmntBalamt(statmntbalamt, period, accountId, currencyId, endDate);
        logger.info("===getStatmBalance===start balance:{}",statmntbalamt );
        return statmntbalamt;
    }

    /* 查询银行存款日记账期初、银行对账期初*/
    @Override
    public Map<String, BigDecimal> getInitBalance(Long orgId, Long accountId, Long currencyId){
        Map<String, BigDecimal> map = new HashMap<>();
        BigDecimal journalbalamt = new BigDecimal("0");
        BigDecimal statmntbalamt = new BigDecimal("0");
        // All three conditions must match: organization, bank account on the entry, and currency
        // on the entry.
        QFilter[] initFilters = new QFilter[] {
                new QFilter("org", "=", orgId),
                new QFilter("entrybank.bank_accountbank", "=", accountId),
                new QFilter("entrybank.bank_currency", "=", currencyId)
        };
        DynamicObjectCollection cashmgtinitColls = QueryServiceHelper.query("cas_cashmgtinit",
                "id, entrybank.bank_journalbalance, entrybank.bank_statementbalance, entrybank.bank_accountbank, entrybank.bank_currency",
                initFilters, "id");
        if(cashmgtinitColls != null && cashmgtinitColls.size() > 0) {
            for(DynamicObject cashmgtinit : cashmgtinitColls){
                journalbalamt = cashmgtinit.getBigDecimal("entrybank.bank_journalbalance");
                statmntbalamt = cashmgtinit.getBigDecimal("entrybank.bank_statementbalance");
            }
        }
        map.put(JOURNAL,journalbalamt);
        map.put(STATM,statmntbalamt);
        return map;
    }

    /**
     * Returns null for a null or empty organization set. Otherwise, for each organization with
     * init info and a current period, a finished init with both periods fills journalMap through
     * the helper. Any other init state sends the organization to the opening-balance path.
     */
    @Override
    public Map<String, BigDecimal> getJournalBalanceBatch(Set<Long> orgIds, List<Long> acctIds,
                                                          List<Long> currencyIds, Date endDate) {

        if(orgIds == null || orgIds.size() == 0) {
            return null;
        }
        Map<String, BigDecimal> journalMap = new HashMap<>();
        Set<Long> notFinishinitOrg = new HashSet<>();
        for(Long orgId : orgIds){
            // 查询初始期间，当前期
            DynamicObject initObj = PeriodHelper.getCasInitInfo(orgId);
            if (initObj == null) {
                continue;
            }
            DynamicObject startperiod = initObj.getDynamicObject("startperiod");
            DynamicObject currentperiod = initObj.getDynamicObject("currentperiod");

            // Organizations without a current period contribute nothing, not even opening
            // balances.
            if (CasHelper.isEmpty(currentperiod)) {
                continue;
            }
            // 初始化完成，开始计算日记账余额
            if(initObj.getBoolean("isfinishinit") && startperiod != null && currentperiod != null) {
                // The account and currency pairs of this organization, limited to the given ids,
                // become the keys the helper will fill.
                DynamicObjectCollection acctColl = BalanceCountHelper.getAcctColl(orgId, acctIds, currencyIds);
                Set<String> acountCurrByOrgs = BalanceCountHelper.getAccountKey(String.valueOf(orgId), acctColl);

                DynamicObject period = startperiod;
                Date currentEndDate = currentperiod.getDate("enddate");
                Date startDate = startperiod.getDate("begindate");
                // 如果查询日期大于当前期间的结束日期，取当前期间
                if (endDate.compareTo(currentEndDate) >= 0) {
                    period = currentperiod;
                }
                // 如果查询日期在初始期间和当前期间之间，取查询日期所在期间
                else if (endDate.compareTo(startDate) <= 0) {
                    // An endDate on or before the start period's begin date skips the
                    // organization. It is not added to notFinishinitOrg, so it gets no key at all.
                    continue;
                }else {
                    period = PeriodHelper.getPeriodByDate(orgId, endDate);
                }
                if (period == null) {
                    continue;
                }
                // 获取账户 + 币别 的总的日记账余额
                BalanceCountHelper.getJournalMapByOrg(journalMap, orgId, period, endDate, acountCurrByOrgs);
            }
            else {
                // Also reached by finished organizations missing a start period, which then get
                // opening figures instead.
                notFinishinitOrg.add(orgId);
            }
        }
        // 银行日记账
        BalanceCountHelper.getJournalInit(journalMap, notFinishinitOrg, true);
        return journalMap;
    }

    /**
     * Returns null for a null or empty set. Otherwise it builds a map keyed account-currency and
     * changes the caller's accounts set. Accounts with no setting, no finished init, an endDate
     * before the reconciliation period or no begin period are dropped. Accounts settled from
     * balance rows, init entries or the account's currency list are taken out too. Only the rest
     * go to getStatemMapByOrg.
     */
    @Override
    public Map<String, BigDecimal> getStatmBalanceBatch(Set<Long> accounts, Date endDate) {
        if(accounts == null || accounts.size() == 0) {
            logger.info("======BalanceCountService==getStatmBalanceBatch==account is null");
            return null;
        }
        Map<String, BigDecimal> statmMap = new HashMap<>();

        //查询已取出账户的期末余额
        Iterator<Long> iterator = accounts.iterator();
        // Accounts excluded outright; removed from accounts after the loop.
        Set<Long> removeAccIds = new HashSet<>(16);
        // Accounts already settled by calculateNoBalanceAccount or calculateNoInitAccountBalance;
        // removed before the final helper call so they are not recomputed.
        Set<Long> removeAccountIds = new HashSet<>(16);
        // Accounts with neither balance rows nor an init entry, mapped to their cas_rec_edc record
        // for calculateNoInitAccountBalance.
        Map<Long, DynamicObject> recDecAccounts = new HashMap<>(16);
        while (iterator.hasNext()){
            Long account = iterator.next();
            // Base filter for balance rows of type "3" on this account; organization and period
            // conditions are chained on later.
            QFilter filter = new QFilter("accountbank","=",account).and(new QFilter("type","=", "3"));
            DynamicObject accountBank = AccountBankHelper.getAccountBankById(account);
            // 查询银行余额初始设置
            DynamicObject[] inits = BusinessDataServiceHelper.load(
                    "cas_rec_edc", "org,isfinishinit,startperiod,currentperiod,recperiod",
                    new QFilter[] { new QFilter("org", "in", accountBank.getDynamicObject("createorg").getPkValue()) });
            logger.info("======BalanceCountService==getStatmBalanceBatch==org:{}",accountBank.getDynamicObject("createorg"));
            // No reconciliation setting for the account's creating organization: the account is
            // dropped.
            if(EmptyUtil.isEmpty(inits)){
                logger.info("======BalanceCountService==getStatmBalanceBatch==cas_rec_edc is null");
                removeAccIds.add(account);
                continue;
            }

            // 对账期间
            DynamicObject recPeriod = inits[0].getDynamicObject("recperiod");
            Object recPeriodId = null;
            // recPeriodId stays null when the period is missing, and the init query below then
            // filters on a null period.
            if (recPeriod != null && EmptyUtil.isNoEmpty(recPeriod)) {
                recPeriodId = recPeriod.getPkValue();
            } else {
                logger.error("======BalanceCountService==getStatmBalanceBatch==recPeriod is null");
            }

            // 校验当前组织的银行动态初始化是否已完成
            QFilter periodFilter = new QFilter("initperiod", "=", recPeriodId);
            QFilter finishinitFilter = new QFilter("isfinishinit", "=", "1");
            QFilter orgFilter = new QFilter("org", "=", accountBank.getDynamicObject("createorg").getPkValue());
            DynamicObject[] recInitObject = BusinessDataServiceHelper.load("cas_rec_init", "id, org, entrybank, entrybank.bank_currency, initperiod, entrybank.bank_accountbank , entrybank.bank_statementbalance",
                    new QFilter[]{orgFilter, periodFilter, finishinitFilter});
            if (EmptyUtil.isEmpty(recInitObject)) {
                logger.info("======BalanceCountService==getStatmBalanceBatch==search cas_rec_init is null");
                removeAccIds.add(account);
                continue;
            }

            Date recPeriodBegin = recPeriod.getDate("begindate");
            // Strict before, so an endDate on the period's first day is kept.
            if(endDate.before(recPeriodBegin)){
                logger.info("======BalanceCountService==getStatmBalanceBatch==end date before period begin date. end date:{}, begin date:{}", endDate, recPeriodBegin);
                removeAccIds.add(account);
                continue;
            }
            if(accountBank != null){
                filter.and(new QFilter("org", "=", accountBank.getDynamicObject("createorg").getPkValue()));
            }
            // Begin period for the creating organization, from the reconciliation period and
            // endDate.
            DynamicObject period =  PeriodHelper.getBeginPeriod(accountBank.getDynamicObject("createorg").getLong("id"), inits[0].getDynamicObject("recperiod"), endDate);

            if (period == null) {
                logger.info("======BalanceCountService==getStatmBalanceBatch==begin period is null");
                removeAccIds.add(account);
                continue;
            }
            // Balance rows are limited to that begin period, giving at most one row per currency
            // for the account.
            filter.and(new QFilter("period","=",period.getPkValue()));
            DynamicObject[] statemBals = BusinessDataServiceHelper.load(
                    "cas_journalbalance","id, org,accountbank,period,currency,monthstart",
                    new QFilter[]{filter});
            if(!CasHelper.isEmpty(statemBals)){
                for(DynamicObject statemBal : statemBals){
                    // Each row's monthstart is rolled forward through the reconciliation period to
                    // endDate for that row's currency.
                    BigDecimal statmntBalamt = BalanceCountHelper.getStatmntBalamt(statemBal.getBigDecimal("monthstart"), inits[0].getDynamicObject("recperiod"), account, statemBal.getDynamicObject("currency").getLong("id"), endDate);

                    // The balance is forced to zero when the setting lacks a start or current
                    // period, or when endDate is before the start period's begin date.
                    if(inits != null && inits.length > 0){
                        DynamicObject startPeriod = inits[0].getDynamicObject("startperiod");
                        DynamicObject currentPeriod = inits[0].getDynamicObject("currentperiod");
                        if (startPeriod == null || currentPeriod == null) {
                            statmntBalamt =  BigDecimal.ZERO;
                        }else {
                            Date beginDate = startPeriod.getDate("begindate");
                            if (endDate.before(beginDate)){
                                statmntBalamt = BigDecimal.ZERO;
                            }
                        }
                    }
                    // For account 1001 and currency 1 the key is "1001-1"; the currency part uses
                    // getString of the id.
                    statmMap.put(account + "-" + statemBal.getDynamicObject("currency").getString("id"),statmntBalamt);
                    logger.info("statmntBalamt金额"+statmntBalamt);
                }
                // Taken out of the caller's set so the final helper call does not recompute it.
                iterator.remove();

                // Currencies enabled on the account but without a row get a balance built from a
                // zero seed. This path rolls from the start period rather than the reconciliation
                // period.
                if(accountBank != null){
                    DynamicObjectCollection currencyCol = accountBank.getDynamicObjectCollection("currency");
                    for(DynamicObject cur: currencyCol){
                        DynamicObject baseData = cur.getDynamicObject("fbasedataid");
                        if (baseData == null) {
                            continue;
                        }
                        // Built with getLong, which gives the same text as the getString form
                        // above, so rows already stored are found and not overwritten.
                        String curTemp = account + "-" + baseData.getLong("id");
                        if(null == statmMap.get(curTemp)){
                            BigDecimal statmntBalamt = BalanceCountHelper.getStatmntBalamt(new BigDecimal("0"), inits[0].getDynamicObject("startperiod"), account,
                                    cur.getDynamicObject("fbasedataid").getLong("id"), endDate);

                            if(inits != null && inits.length > 0){
                                DynamicObject startPeriod = inits[0].getDynamicObject("startperiod");
                                DynamicObject currentPeriod = inits[0].getDynamicObject("currentperiod");
                                if (startPeriod == null || currentPeriod == null) {
                                    statmntBalamt =  BigDecimal.ZERO;
                                }else {
                                    Date beginDate = startPeriod.getDate("begindate");
                                    if (endDate.before(beginDate)) {
                                        statmntBalamt = BigDecimal.ZERO;
                                    }
                                }
                            }
                            logger.info("statmntBalamt金额1::"+statmntBalamt);
                            statmMap.put(curTemp,statmntBalamt);
                        }
                    }
                }
            }
            // Bundles the shared collections for calculateNoBalanceAccount, which returns at once
            // when balance rows were found.
            CalcuteBalancerRequestParam cbrp = new CalcuteBalancerRequestParam();
            cbrp.setStatemBals(statemBals);
            cbrp.setRecInitObject(recInitObject);
            cbrp.setRemoveAccountIds(removeAccountIds);
            cbrp.setAccount(account);
            cbrp.setRecDecAccounts(recDecAccounts);
            cbrp.setInits(inits);
            cbrp.setStatmMap(statmMap);
            cbrp.setEndDate(endDate);
            calculateNoBalanceAccount(cbrp);

        }
        // 过滤去初始化日期不存在的账户
        accounts.removeAll(removeAccIds);

        // Settles accounts that had neither rows nor an init entry, one key per currency on the
        // account.
        calculateNoInitAccountBalance(recDecAccounts, removeAccountIds, statmMap, endDate);

        // Accounts settled by the two private helpers are removed so they are not computed again.
        accounts.removeAll(removeAccountIds);

        // 获取账户 + 币别 的对账余额
        if(!accounts.isEmpty()) {
            BalanceCountHelper.getStatemMapByOrg(statmMap, null, endDate, accounts);
        }
        return statmMap;
    }

    /**
     * Returns zero unless the account's creating organization has a reconciliation setting, a
     * period, a finished init for that period, and endDate is not before the period's begin date.
     * Otherwise the result is the helper's statement balance for the account and currency over
     * startDate to endDate.
     */
    @Override
    public BigDecimal getStateBalanceByBalanceModel(Long accountId, Long currencyId,Date startDate, Date endDate) {
        DynamicObject accountBank = AccountBankHelper.getAccountBankById(accountId);
        DynamicObject[] inits = BusinessDataServiceHelper.load(
                "cas_rec_edc", "org,isfinishinit,startperiod,currentperiod,recperiod",
                new QFilter[] { new QFilter("org", "in", accountBank.getDynamicObject("createorg").getPkValue()) });
        BigDecimal stateBalance = BigDecimal.ZERO;
        if(EmptyUtil.isEmpty(inits)){
            logger.info("======BalanceCountService==getStatmBalanceBatch==cas_rec_edc is null");
            return stateBalance;
        }
        // 对账期间
        DynamicObject recPeriod = inits[0].getDynamicObject("recperiod");
        if (recPeriod == null) {
            logger.info("======BalanceCountService==getStateBalanceByBalanceModel==recPeriod is null");
            return stateBalance;
        }
        // The period id ties the finished-init query to the reconciliation period of the first
        // setting.
        Object recPeriodId = recPeriod.getPkValue();
        QFilter periodFilter = new QFilter("initperiod", "=", recPeriodId);
        QFilter finishinitFilter = new QFilter("isfinishinit", "=", "1");
        QFilter orgFilter = new QFilter("org", "=", accountBank.getDynamicObject("createorg").getPkValue());
        DynamicObject[] recInitObject = BusinessDataServiceHelper.load("cas_rec_init", "id, org, entrybank, entrybank.bank_currency, initperiod, entrybank.bank_accountbank , entrybank.bank_statementbalance",
                new QFilter[]{orgFilter, periodFilter, finishinitFilter});
        if (EmptyUtil.isEmpty(recInitObject)) {
            logger.info("======BalanceCountService==getStatmBalanceBatch==search cas_rec_init is null");
            return stateBalance;
        }
        Date recPeriodBegin = recPeriod.getDate("begindate");
        if(endDate.before(recPeriodBegin)){
            logger.info("======BalanceCountService==getStatmBalanceBatch==end date before period begin date. end date:{}, begin date:{}", endDate, recPeriodBegin);
            return stateBalance;
        }
        stateBalance = stateBalance.add(BalanceCountHelper.getStateBalance(
                accountId, currencyId, startDate, endDate));
        return stateBalance;
    }

    /**
     * Handles an account whose begin period had no balance rows. If the first init record has an
     * entry for the account, that entry's statement balance is rolled to endDate, stored, and the
     * account is marked settled. If not, the account is queued in recDecAccounts with its setting.
     */
    private void calculateNoBalanceAccount(CalcuteBalancerRequestParam cbrp){
        DynamicObject[] statemBals = cbrp.getStatemBals();
        DynamicObject[] recInitObject = cbrp.getRecInitObject();
        Set<Long> removeAccountIds = cbrp.getRemoveAccountIds();
        Long account = cbrp.getAccount();
        Map<Long, DynamicObject> recDecAccounts = cbrp.getRecDecAccounts();
        DynamicObject[] inits = cbrp.getInits();
        Map<String, BigDecimal> statmMap = cbrp.getStatmMap();
        Date endDate = cbrp.getEndDate();

        // Accounts that had rows were handled in the caller's loop, so nothing is done here.
        if (statemBals != null && statemBals.length != 0) {
            return;
        }
        DynamicObjectCollection entryBank = recInitObject[0].getDynamicObjectCollection("entrybank");
        // An init record without entries leaves the account unsettled, so it stays for the final
        // helper step.
        if(EmptyUtil.isEmpty(entryBank) || entryBank.size() <= 0){
            return;
        }
        Map<Long, DynamicObject> entryBanks = new HashMap<>(entryBank.size());
        for(DynamicObject recInit : entryBank){
            DynamicObject bankAccount = recInit.getDynamicObject("bank_accountbank");
            Long initAccountBank = bankAccount.getLong("id");
            // putIfAbsent keeps the first entry per account, so only one currency per account is
            // settled here.
            entryBanks.putIfAbsent(initAccountBank,recInit);
        }
        // 如果账户存在动态初始化，则使用初始化余额
        // 如果账户不存在动态初始化，则使用对账初始化结余作为初始化余额，重新按币别顺序计算期末余额
        if(entryBanks.containsKey(account)){
            DynamicObject bank = entryBanks.get(account);
            BigDecimal statmntBalamt= getStatementBalamt(bank, account, endDate, inits[0]);
            // The key uses the entry's currency id in the same account-currency form as the
            // caller.
            String strKey = account + "-" + bank.getDynamicObject("bank_currency").getString("id");
            statmMap.put(strKey,statmntBalamt);
            removeAccountIds.add(account);
        }else{
            recDecAccounts.putIfAbsent(account, inits[0]);
        }


    }

    /**
     * For each queued account found in bd_accountbanks, computes a balance for every currency on
     * the account from a zero seed. Each loaded account is marked settled, even one with no
     * currencies; an empty queue returns at once.
     */
    private void calculateNoInitAccountBalance(Map<Long, DynamicObject> recDecAccounts
            , Set<Long> removeAccountIds, Map<String, BigDecimal> statmMap, Date endDate){
        if(recDecAccounts.size() <= 0){
            return;
        }
        Map<Object, DynamicObject> accountBankMap = BusinessDataServiceHelper.loadFromCache(
                "bd_accountbanks",
                new QFilter[]{new QFilter("id","in", recDecAccounts.keySet())});
        for (DynamicObject accountBank : accountBankMap.values()) {
            DynamicObjectCollection currencyList = accountBank.getDynamicObjectCollection("currency");
            Long account = accountBank.getLong("id");
            DynamicObject initRecDec = recDecAccounts.get(account);
            // Marked before the currency loop, so the account leaves the caller's set even if it
            // lists no currencies.
            removeAccountIds.add(account);
            for (DynamicObject currency : currencyList) {
                DynamicObject dynamicObject = currency.getDynamicObject("fbasedataid");
                Long currencyId = dynamicObject.getLong("id");
                BigDecimal statmentAmount = getStatementBalanceAmount(initRecDec, account, currencyId, endDate);
                String strKey = account + "-" + currencyId;
                // Overwrites any existing key for the pair.
                statmMap.put(strKey, statmentAmount);
            }
        }
    }

    /**
     * Rolls the init entry's statement balance through the reconciliation period to endDate. The
     * result is zeroed when the setting lacks a start or current period, or when endDate is before
     * the start period's begin date.
     */
    private  BigDecimal getStatementBalamt(DynamicObject bank, Long account
            , Date endDate, DynamicObject initRecDec){
        BigDecimal statmntBalamt;
        statmntBalamt =  BalanceCountHelper.getStatmntBalamt(
                bank.getBigDecimal("bank_statementbalance"),
                initRecDec.getDynamicObject("recperiod"),
                account,
                bank.getDynamicObject("bank_currency").getLong(
                        "id"),endDate);
        if(EmptyUtil.isNoEmpty(initRecDec)) {
            DynamicObject startPeriod = initRecDec.getDynamicObject("startperiod");
            DynamicObject currentPeriod = initRecDec.getDynamicObject("currentperiod");
            if (startPeriod == null || currentPeriod == null) {
                statmntBalamt =  BigDecimal.ZERO;
            }else {
                Date beginDate = startPeriod.getDate("begindate");
                if (endDate.before(beginDate)){
                    statmntBalamt =  BigDecimal.ZERO;
                }
            }
        }
        logger.info("从对账初始化期初余额计算余额 ：{}", statmntBalamt);
        return statmntBalamt;
    }

    /**
     * Same calculation as getStatementBalamt, but starting from zero for the given currency; used
     * for accounts with no init entry.
     */
    private BigDecimal getStatementBalanceAmount(DynamicObject initRecDec, Long account, Long currency, Date endDate){
        BigDecimal statmntBalamt =  BalanceCountHelper.getStatmntBalamt(
                BigDecimal.ZERO,
                initRecDec.getDynamicObject("recperiod"),
                account,
                currency,endDate);
        if(EmptyUtil.isNoEmpty(initRecDec)) {
            DynamicObject startPeriod = initRecDec.getDynamicObject("startperiod");
            DynamicObject currentPeriod = initRecDec.getDynamicObject("currentperiod");
            if (startPeriod == null || currentPeriod == null) {
                statmntBalamt =  BigDecimal.ZERO;
            }else {
                Date beginDate = startPeriod.getDate("begindate");
                if (endDate.before(beginDate)){
                    statmntBalamt =  BigDecimal.ZERO;
                }
            }
        }
        logger.info("从对账初始化期初余额计算余额 ：{}", statmntBalamt);
        return statmntBalamt;
    }

    /* 查询现金日记账余额*/
    @Override
    public BigDecimal getCashbankBalance(Long orgId, Long accountId, Long currencyId, Date endDate){
        DynamicObject casInit = PeriodHelper.getCasInitInfo(orgId);
        BigDecimal cashBalamt = new BigDecimal("0");
        if(casInit == null){
            return cashBalamt;
        }
        if(!casInit.getBoolean("isfinishinit")) {
            cashBalamt = getInitCashBalance(orgId, accountId, currencyId);
            return cashBalamt;
        }

        // 查询初始期间，当前期
        DynamicObject startperiod = casInit.getDynamicObject("startperiod");
        DynamicObject currentperiod = casInit.getDynamicObject("currentperiod");

        // A finished init missing either period falls through and returns zero.
        if(casInit.getBoolean("isfinishinit") && currentperiod != null && startperiod != null) {
            DynamicObject period = startperiod;
            Date currentEndDate = currentperiod.getDate("enddate");
            Date startDate = startperiod.getDate("begindate");
            // 如果查询日期大于当前期间的结束日期，取当前期间
            if (endDate.after(currentEndDate)) {
                period = currentperiod;
            }
            // 如果查询日期在初始期间和当前期间之间，取查询日期所在期间
            else if (endDate.before(startDate)) {
                return cashBalamt;
            }else {
                period = PeriodHelper.getPeriodByDate(orgId, endDate);
            }
            if (period != null) {
                logger.info("========现金日记账余额计算的期初期间为："+period.getString("number"));
                // The cash helper adds cash journal movement from the chosen period to endDate
                // onto the zero seed.
                cashBalamt = BalanceCountHelper.getCashBalamt(cashBalamt, period, accountId, currencyId, endDate);
            }
        }
        return cashBalamt;
    }

    /* 查询现金日记账期初*/
    public BigDecimal getInitCashBalance(Long orgId, Long accountId, Long currencyId){
        BigDecimal cashBalamt = new BigDecimal("0");

        QFilter[] initFilters = new QFilter[] {
                new QFilter("entrycash.cash_accountcash", "=", accountId),
                new QFilter("entrycash.cash_currency", "=", currencyId)
        };
        DynamicObjectCollection cashmgtinitColls = QueryServiceHelper.query("cas_cashmgtinit", "id, entrycash.cash_balance",
                initFilters, "id");
        if(cashmgtinitColls != null && cashmgtinitColls.size() > 0) {
            for(DynamicObject cashmgtinit : cashmgtinitColls){
                cashBalamt = cashmgtinit.getBigDecimal("entrycash.cash_balance");
            }
        }

        return cashBalamt;
    }

    /**
     * Same flow as the four-argument overload, except the key set is every deduplicated
     * organization, account and currency pair of all given organizations, computed once up front.
     * Returns null for a null or empty set.
     */
    @Override
    public Map<String, BigDecimal> getJournalBalanceBatch(Set<Long> orgIds, Date endDate) {

        if(orgIds == null || orgIds.size() == 0) {
            return null;
        }
        Map<String, BigDecimal> journalMap = new HashMap<>();
        // 查出所有的组织-账户-币别 去重的Key信息
        Set<String> acountCurrByOrgs = BalanceCountHelper.getAcountCurrByOrgs(orgIds);
        Set<Long> notFinishinitOrg = new HashSet<>();
        for(Long orgId : orgIds){
            // 查询初始期间，当前期
            DynamicObject initObj = PeriodHelper.getCasInitInfo(orgId);
            if (initObj == null) {
                continue;
            }
            DynamicObject startperiod = initObj.getDynamicObject("startperiod");
            DynamicObject currentperiod = initObj.getDynamicObject("currentperiod");

            if (CasHelper.isEmpty(currentperiod)) {
                continue;
            }
            // 初始化完成，开始计算日记账余额
            if(initObj.getBoolean("isfinishinit")) {
                DynamicObject period = startperiod;
                Date currentEndDate = currentperiod.getDate("enddate");
                Date startDate = startperiod.getDate("begindate");
                // 如果查询日期大于当前期间的结束日期，取当前期间
                if (endDate.compareTo(currentEndDate) >= 0) {
                    period = currentperiod;
                }
                // 如果查询日期在初始期间和当前期间之间，取查询日期所在期间
                else if (endDate.compareTo(startDate) <= 0) {
                    continue;
                }else {
                    period = PeriodHelper.getPeriodByDate(orgId, endDate);
                }
                if (period == null) {
                    continue;
                }
                // 获取账户 + 币别 的总的日记账余额
                BalanceCountHelper.getJournalMapByOrg(journalMap, orgId, period, endDate, acountCurrByOrgs);
            }
            else {
                notFinishinitOrg.add(orgId);
            }
        }
        // 银行日记账
        BalanceCountHelper.getJournalInit(journalMap, notFinishinitOrg, true);
        return journalMap;
    }

    /**
     * Returns the journal balance on one business day. It is zero when the organization's start
     * period begins after the normalized date; otherwise a single-day JOURNAL request goes through
     * getMonthBalance.
     */
    @Override
    public BigDecimal getBizDateBalance(long orgId, long bankacctId, long currencyId, Date bizDate) {
        BigDecimal balanceAmout = BigDecimal.ZERO;
        // 获取当前启用期间
        DynamicObject startPeriod = SystemStatusCtrolHelper.getStartPeriod(orgId);
        if (startPeriod.getDate("begindate").after(DateUtils.getDataFormat(bizDate,true))) {
            return balanceAmout;
        }

        // 把业务日期作为查询的开始和结束日期
        Date bookDate = DateUtils.getDataFormat(bizDate, true);
        try {
            RequestBalanceParameter requestBalanceParameter = new RequestBalanceParameter();
            requestBalanceParameter.setOrgId(orgId);
            Set<Long> accountIds = new HashSet<>(2);
            accountIds.add(bankacctId);
            requestBalanceParameter.setAccountIds(accountIds);
            requestBalanceParameter.setCurrencyId(currencyId);
            // 获取日记账
            requestBalanceParameter.setType(BalanceType.JOURNAL.getValue());
            requestBalanceParameter.setStartDate(bookDate);
            requestBalanceParameter.setEndDate(bookDate);
            balanceAmout = getMonthBalance(requestBalanceParameter);
        } catch (Exception e) {
            logger.error("error:", e);
            throw new KDBizException(e.getMessage());
        }

        return balanceAmout;
    }

    @Override
    public BigDecimal getMonthBalance(RequestBalanceParameter parameter) throws Exception {
        List<RequestBalanceParameter> list = new ArrayList<>(4);
        list.add(parameter);
        String type = parameter.getType();
        Map<String, ResponseBalance> balances = calculateBalanceService.getBalances(list, type);
        return gainMonthBalance(parameter, balances);
    }

    /**
     * 获取月余额：所属期间期初余额加上期间开始日期至结束日期的发生额
     */
    private BigDecimal gainMonthBalance(RequestBalanceParameter parameter, Map<String, ResponseBalance> balances) {
        // Falls back to the first element of the org set when no single org is given, and likewise
        // for currency. Only the first account id is used for the lookup key.
        Long orgId = parameter.getOrgId();
        if (orgId == null) {
            Set<Long> ordIds = parameter.getOrgIds();
            orgId = ordIds.iterator().next();
        }
        String type = parameter.getType();
        Set<Long> accountIds = parameter.getAccountIds();
        Long accountBankId = accountIds.iterator().next();
        Long currencyId  = parameter.getCurrencyId();
        if (currencyId == null) {
            Set<Long> currencyIds = parameter.getCurrencyIds();
            currencyId = currencyIds.iterator().next();
        }

        Date endDate = parameter.getEndDate();

        // 构造总的Key
        String latKey = StringUtils.joinKeyString("_", new Object[]{orgId, accountBankId, currencyId});
        // The key joins org, account and currency with "_"; no response for that combination means
        // zero.
        ResponseBalance responseBalance = balances.get(latKey);
        if (responseBalance == null) {
            return BigDecimal.ZERO;
        }
        // 计算所属期间的开始日期
        DynamicObject period = PeriodHelper.getPeriodByDate(orgId, endDate);
        // The begin date of the period containing endDate selects the stored month start. Example:
        // period 1 to 31 Mar, endDate 15 Mar, month start 500 and movement from 1 to 15 Mar of 120
        // give 620.
        Date sDate = period.getDate("begindate");
        Balance sBalance = responseBalance.getBalance(sDate);
        if (sBalance != null) {
            BigDecimal monthStart = sBalance.getMonthStart();
            BigDecimal seBalance = BigDecimal.ZERO;
            // A type other than statement, journal or cash leaves the movement at zero, so the
            // result equals the month start.
            if (BalanceType.STATE.getValue().equals(type)) {
                seBalance = BalanceCountHelper.getStateBalance(accountBankId, currencyId, sDate, endDate);
            } else if (BalanceType.JOURNAL.getValue().equals(type)) {
                seBalance = BalanceCountHelper.getJournalBalaByBalanceModel(orgId, accountBankId,
                        currencyId, sDate, endDate);
            } else if (BalanceType.CASH.getValue().equals(type)) {
                seBalance = BalanceCountHelper.getCashBalance(orgId, accountBankId, currencyId, sDate, endDate);
            }
            BigDecimal monthBalance = monthStart.add(seBalance);

            return monthBalance;
        }else {
            // A response with no balance for the period's begin date is reported as a business
            // error rather than as zero.
            throw new KDBizException(ResManager.loadKDString("查询出问题了.....",
                    "BalanceCountService_1", "fi-cas-business", new Object[0]));
        }
    }

    /**
     * Groups requests by type in input order and makes one service call per type. Each request
     * then gets a single balance, and one response per account id in the request carries that same
     * balance.
     */
    @Override
    public List<ResponseMonthBalances> getMonthBalances(List<RequestBalanceParameter> requestBalancers) throws Exception {

        // 根据不同的余额类型进行计算
        Map<String, List<RequestBalanceParameter>> balanceTypes = new HashMap<>(requestBalancers.size());
        for (RequestBalanceParameter requestBalancer : requestBalancers) {
            String type = requestBalancer.getType();
            List<RequestBalanceParameter> listRequest = balanceTypes.get(type);
            if (listRequest == null) {
                listRequest = new ArrayList<>(16);
                balanceTypes.put(type, listRequest);
            }
            listRequest.add(requestBalancer);
        }

        // 获取不同类型计算结果
        Map<String, Map<String, ResponseBalance>> resultBalances = new HashMap<>(16);
        for (Map.Entry<String, List<RequestBalanceParameter>> balanceType : balanceTypes.entrySet()) {
            String type = balanceType.getKey();
            List<RequestBalanceParameter> requestBalanceParameters = balanceType.getValue();
            // Lists are created only when a request is added, so this guard never skips a built
            // group.
            if (requestBalanceParameters.size() == 0) {
                continue;
            }
            Map<String, ResponseBalance> balances = calculateBalanceService.getBalances(requestBalanceParameters, type);
            resultBalances.put(type, balances);
        }

        List<ResponseMonthBalances> result = new ArrayList<>(requestBalancers.size());
        // 构造返回数据
        for (RequestBalanceParameter requestBalancer : requestBalancers) {
            String type = requestBalancer.getType();
            Map<String, ResponseBalance> typeBalances = resultBalances.get(type);
            // Computed once per request from its first account; every account id of the request
            // gets this figure.
            BigDecimal balance = gainMonthBalance(requestBalancer, typeBalances);
            Set<Long> accountIds = requestBalancer.getAccountIds();
            for (Long accountId : accountIds) {
                ResponseMonthBalances responseBalances = new ResponseMonthBalances();
                responseBalances.setOrgId(requestBalancer.getOrgId());
                responseBalances.setAccountId(accountId);
                responseBalances.setCurrencyId(requestBalancer.getCurrencyId());
                responseBalances.setStartDate(requestBalancer.getStartDate());
                responseBalances.setEndDate(requestBalancer.getEndDate());
                responseBalances.setType(requestBalancer.getType());
                responseBalances.setBalance(balance);
                result.add(responseBalances);
            }
        }
        return result;
    }

    /**
     * Expands each account into one request per organization that uses it. Requests are
     * deduplicated on organization, account and currency, each with a single account and the
     * shared type and dates, then computed in one batch. Failures become KDBizException with the
     * original message.
     */
    @Override
    public List<ResponseMonthBalances> getBalanceByParams(List<BalanceRequestParam> balanceRequestParams, BalanceType balanceType, Date startDate, Date endDate) {
        List<RequestBalanceParameter> parameterList = new ArrayList<>(16);
        // 记录已存在的组织-账户-币别
        Set<String> existLat = new HashSet<>(16);
        List<Long> accountIds = new ArrayList<>(64);
        for (BalanceRequestParam balanceRequestParam : balanceRequestParams) {
            Long accountId = balanceRequestParam.getAccountId();
            accountIds.add(accountId);
        }
        // 批量获取使用组织
        Map<Long, Set<Long>> usedOrgIds = AccountBankHelper.getUseOrgsByAccIds(accountIds.toArray());
        for (BalanceRequestParam brp : balanceRequestParams) {
            long acctId = brp.getAccountId();
            long curId = brp.getCurrencyId();
            Set<Long> usedOrgSet = usedOrgIds.get(acctId);
            for (Long orgId : usedOrgSet) {
                // 根据组织-账户-币别维度进行去重
                String oacKey = StringUtils.joinKeyString("_", new Object[]{orgId, acctId, curId});
                // Repeated input pairs, or pairs reached through several parameters, produce only
                // one request.
                if (existLat.contains(oacKey)) {
                    continue;
                }
                RequestBalanceParameter parameter = new RequestBalanceParameter();
                parameter.setType(balanceType.getValue());
                parameter.setStartDate(startDate);
                parameter.setEndDate(endDate);
                parameter.setOrgId(orgId);
                parameter.setAccountIds(Collections.singleton(acctId));
                parameter.setCurrencyId(curId);

                parameterList.add(parameter);
                existLat.add(oacKey);
            }
        }

        // 批量计算余额
        try {
            List<ResponseMonthBalances> monthBalances = getMonthBalances(parameterList);
            return monthBalances;

        } catch (Exception e) {
            logger.error("BalanceCountService获取余额失败:", e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * For the statement type, an account without dynamic initialization returns zero at once.
     * Otherwise the per-organization balances of the account and currency are summed. The given
     * orgId does not narrow them, because getBalanceByParams reads only the account and currency
     * and expands to the using organizations.
     */
    @Override
    public BigDecimal getJournalBalanceByModel(long orgId, long accountId, long currencyId, BalanceType balanceType, Date startDate, Date endDate) {

        // 同步状态下只有余额表存在余额为0的情况、需要先校验下账户是否有进行动态初始化
        if (BalanceType.STATE.getValue().equals(balanceType.getValue())) {
            boolean isRecInit = BalanceAccHelper.validateRecInit(accountId, endDate);
            // 未动态初始化的银行账户余额为空
            if (!isRecInit) {
                return BigDecimal.ZERO;
            }
        }

        List<BalanceRequestParam> balanceRequestParams = new ArrayList<>(2);
        BalanceRequestParam balanceRequestParam = new BalanceRequestParam(orgId, accountId, currencyId);
        balanceRequestParams.add(balanceRequestParam);
        List<ResponseMonthBalances> monthBalances = getBalanceByParams(balanceRequestParams, balanceType, startDate, endDate);
        Map<String, BigDecimal> balanceMap = new HashMap<>(16);
        for (ResponseMonthBalances monthBalance : monthBalances) {
            Long acctId = monthBalance.getAccountId();
            Long curId = monthBalance.getCurrencyId();
            BigDecimal balanceAmt = monthBalance.getBalance();
            // Sums across organizations under an account and currency key, so several using
            // organizations give one total.
            String balanceKey = StringUtils.joinKeyString("_", new Object[]{acctId, curId});
            BigDecimal balance = balanceMap.get(balanceKey);
            if (balance == null) {
                balance = BigDecimal.ZERO;
            }
            balance = balance.add(balanceAmt);
            balanceMap.put(balanceKey, balance);
        }
        // Looks up the total for the requested pair; a missing entry gives zero.
        String latKey = StringUtils.joinKeyString("_", new Object[]{accountId, currencyId});
        BigDecimal resultBalance = balanceMap.get(latKey);
        if (resultBalance == null || EmptyUtil.isEmpty(resultBalance) ) {
            return BigDecimal.ZERO;
        }

        return resultBalance;
    }
}
