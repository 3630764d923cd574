/*
 * Builds opening-balance DataSets for a balance-model report and records initial-balance resets.
 * buildBalanceDataSet asks the balance calculation service for month-start balances per org,
 * account and currency. buildDataSet turns those into rows, and getRangeJournal then adds bank or
 * cash journal debits and credits for the period that holds the start date. The isCash field is
 * set by buildBalanceDataSet and read by getRowMeta and getRangeJournal, so it must be set before
 * they run. The static methods load reconciliation-init and reset-initial-balance bills by org,
 * and either return lookup maps or pass matching bills to BalanceModelLogHelper as ADD operations.
 */
package kd.fi.cas.business.balancemodel.log.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalance;
import kd.fi.cas.business.balancemodel.calculate.service.CalculateBalanceServiceService;
import kd.fi.cas.business.balancemodel.calculate.service.ICalculateBalanceService;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 * @description： 余额模型写入使用报表数据到DataSet
 */
public class BalanceModelBalanceHelper {

    /**
     * Shared by all instances. Used both for the info-level trace in buildBalanceDataSet and for
     * the error logs in the static reset methods.
     */
    private static Log logger = LogFactory.getLog(BalanceModelBalanceHelper.class);

    /**
     * Compared directly with the type argument in resetJournal. On a match, entries are keyed by
     * their bank account; otherwise they are keyed by their cash account.
     */
    private static final String TYPE_JOURNAL = "2";

    /**
     * Instance state written on every buildBalanceDataSet call. getRowMeta and getRangeJournal
     * name the account column accountcash.id when it is true and accountbank.id when it is false,
     * so both must see the same value within one build.
     */
    private boolean isCash = false;

    public DataSet buildBalanceDataSet(Long orgId, Set<Long> acctBankId, Long currencyId, Date startDate, Date endDate, boolean isCash) {
        // Stored before any helper runs, because buildDataSet, via getRowMeta, and getRangeJournal
        // read the field rather than a parameter.
        this.isCash = isCash;
        String accountField = isCash ? "accountcash.id" : "accountbank.id";

        RequestBalanceParameter param = new RequestBalanceParameter();
        param.setOrgId(orgId);
        param.setAccountIds(acctBankId);
        param.setCurrencyId(currencyId);
        param.setStartDate(startDate);
        param.setEndDate(endDate);

        ICalculateBalanceService calculateBalanceService = CalculateBalanceServiceService.getInstance();
        try {
            DataSet balanceDs;
            DataSet journalDs = null;
            String balanceType = isCash ? BalanceType.CASH.getValue() : BalanceType.JOURNAL.getValue();
            // A null or empty service result gives a null DataSet here, and the early return below
            // hands that null to the caller unchanged.
            balanceDs = buildDataSet(calculateBalanceService.getBalances(param, balanceType));

            if (balanceDs == null || balanceDs.isEmpty()) {
                return balanceDs;
            }
            //0. 获取区间模型日记账
            DynamicObject peirod = PeriodHelper.getPeriodByDate(orgId, startDate);
            if (peirod != null) {
                // The journal window starts at the begin date of the period containing startDate,
                // not at startDate itself. If no period is found, journalDs stays null and only
                // the service balances are returned.
                journalDs = getRangeJournal(orgId, acctBankId,
                        currencyId, peirod.getDate("begindate"), endDate);
            }
            if (journalDs == null || journalDs.isEmpty()) {
                return balanceDs;
            }

            // The union relies on both sides having the same columns in the same order: org.id,
            // org.name, account, currency.id, currency, monthbalance, debitamount, creditamount.
            // getRowMeta and the journal query both build that order.
            balanceDs = journalDs.union(balanceDs);
            // Grouping merges the balance row and the journal row for the same org, account and
            // currency. For example, a balance row (100, 0, 0) and a journal row (0, 30, 10)
            // become (100, 30, 10).
            balanceDs = balanceDs.groupBy(new String[]{"org.id", "org.name", accountField, "currency.id", "currency"})
                    .sum("monthbalance").sum("debitamount").sum("creditamount").finish();
            // Folds the movements into the balance and zeroes them, so (100, 30, 10) becomes
            // monthbalance 120 with debitamount 0 and creditamount 0.
            balanceDs = balanceDs.select(new String[]{"org.id", "org.name", accountField, "currency.id", "currency", "monthbalance+debitamount-creditamount monthbalance", "0 debitamount", "0 creditamount"});
            return balanceDs;
        } catch (Exception e) {
            // Any failure, including from the service or the queries, is logged at info level. It
            // is then replaced by a KDBizException that carries only the request trace id, so the
            // cause is only in the log.
            logger.info("{}buildBalanceDataSet_error{}", "casBalanceModelLog:", e);
            throw new KDBizException(String.format(ResManager.loadKDString("报表查询发生异常，请联系管理员查看日志[traceId:%1$s]。", "BalanceModelQueryHelper_1", "fi-cas-business", new Object[0]), RequestContext.get().getTraceId()));
        }
    }

    /**
     * The column order here must match the select list in getRangeJournal, because the two
     * DataSets are unioned positionally.
     */
    private RowMeta getRowMeta() {
        String accountId = isCash ? "accountcash.id" : "accountbank.id";
        List<Field> field = new ArrayList<>(20);
        field.add(new Field("org.id", DataType.LongType));
        field.add(new Field("org.name", DataType.StringType));
        field.add(new Field(accountId, DataType.LongType));
        field.add(new Field("currency.id", DataType.LongType));
        field.add(new Field("currency", DataType.StringType));

        field.add(new Field("monthbalance", DataType.BigDecimalType));
        field.add(new Field("debitamount", DataType.BigDecimalType));
        field.add(new Field("creditamount", DataType.BigDecimalType));
        return new RowMeta(field.toArray(new Field[0]));
    }

    /**
     * Each map key is expected to be orgId_accountId_currencyId. For example, "10_20_30" gives
     * org.id 10, account 20 and currency.id 30. A key with fewer parts or non-numeric parts
     * throws, and buildBalanceDataSet turns that into a KDBizException.
     */
    private DataSet buildDataSet(Map<String, ResponseBalance> balances) {
        // Returns null rather than an empty DataSet when there are no balances, which the caller
        // checks before querying journals.
        if (balances == null || balances.size() == 0) {
            return null;
        }
        RowMeta rowMeta = getRowMeta();
        Field[] fields = rowMeta.getFields();
        List<Object[]> rowValues = new ArrayList<>();
        Object[] rowData;
        for (Map.Entry<String, ResponseBalance> balance : balances.entrySet()) {
            String[] key = balance.getKey().split("_");
            ResponseBalance datas = balance.getValue();
            // A key can hold several Balance entries. Each becomes its own row with the same ids,
            // and the rows are summed only if journals are later merged.
            for (Balance dat : datas.getBalances()) {
                rowData = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    String name = fields[i].getName();
                    switch (name) {
                        case "org.id":
                            rowData[i] = Long.valueOf(key[0]);
                            break;
                        case "org.name":
                            rowData[i] = dat.getOrgName();
                            break;
                        // Only one of the two account cases can occur, because getRowMeta adds
                        // either accountcash.id or accountbank.id depending on isCash.
                        case "accountcash.id":
                            rowData[i] = Long.valueOf(key[1]);
                            break;
                        case "accountbank.id":
                            rowData[i] = Long.valueOf(key[1]);
                            break;
                        case "currency.id":
                            rowData[i] = Long.valueOf(key[2]);
                            break;
                        case "currency":
                            rowData[i] = dat.getCurrencyName();
                            break;
                        case "monthbalance":
                            // The month-start amount becomes the opening balance. Debit and credit
                            // start at zero so that the later
                            // monthbalance+debitamount-creditamount sum adds only journal
                            // movements.
                            rowData[i] = dat.getMonthStart();
                            break;
                        case "debitamount":
                        case "creditamount":
                            rowData[i] = BigDecimal.ZERO;
                            break;
                        default:
                            rowData[i] = null;
                            break;
                    }
                }
                rowValues.add(rowData);
            }
        }
        // getRowMeta is built again here with the same columns as the metadata read above, since
        // isCash has not changed in between.
        return Algo.create("cas.BalanceModelBalanceHelper.buildDataSet").createDataSet(rowValues, getRowMeta());
    }


    private DataSet getRangeJournal(Long orgId, Set<Long> acctBankId, Long currencyId, Date beginDate, Date endDate) {
        String accountField = isCash ? "accountcash.id" : "accountbank.id";

        // bookdate is bounded strictly below endDate, so journals dated exactly endDate are
        // excluded. A null beginDate leaves the window open at the start.
        QFilter filter = new QFilter("org.id", "=", orgId).and("bookdate", "<", endDate);
        if (beginDate != null) {
            filter.and("bookdate", ">=", beginDate);
        }
        if (acctBankId != null) {
            filter = filter.and(new QFilter(accountField, "=", acctBankId));
        }
        if (currencyId != null) {
            filter = filter.and(new QFilter("currency.id", "=", currencyId));
        }
        // Selects the cash or bank journal entity by isCash and sets monthbalance to a constant 0.
        // Summed per org, account and currency, it yields only movement totals that line up with
        // the balance rows.
        return QueryServiceHelper.queryDataSet("bankJournal",
                isCash ? "cas_cashjournal" : "cas_bankjournal", "org.id,org.name,"
                        + accountField + ",currency.id,currency.name currency,0 monthbalance,debitamount,creditamount",
                filter.toArray(), null)
                .groupBy(new String[]{"org.id", "org.name", accountField, "currency.id", "currency"}).sum("monthbalance")
                .sum("debitamount").sum("creditamount").finish();
    }

    /**
     * Returns org id to reconciliation period, only for orgs whose finished reconciliation init
     * has an init period equal to that period. Orgs with no cas_rec_edc row are never in the
     * result.
     */
    public static Map<Long, DynamicObject> resetStatement(Set<Long> orgIds) throws Exception {
        Map<Long, DynamicObject> result = new HashMap<>(64);
        try {
            Map<Long, DynamicObject> orgPeriods = new HashMap<>(64);
            DynamicObject[] initStates = BusinessDataServiceHelper.load("cas_rec_edc",
                    "org, recperiod",
                    new QFilter[]{new QFilter("org", QCP.in, orgIds)});
            // If an org has several cas_rec_edc rows, the last one loaded overwrites the earlier
            // ones in orgPeriods.
            for (DynamicObject initState : initStates) {
                DynamicObject org = initState.getDynamicObject("org");
                Long orgId = org.getLong("id");
                DynamicObject recPeriod = initState.getDynamicObject("recperiod");
                orgPeriods.put(orgId, recPeriod);
            }
            // With no period rows there is nothing to match against, so the second load is skipped
            // and an empty map is returned.
            if (orgPeriods.size() == 0) {
                return result;
            }
            DynamicObject[] casRecInit = BusinessDataServiceHelper.load("cas_rec_init",
                    "id, org, billno,initperiod, currentperiod,isfinishinit, modifytime, entrybank, entrybank.bank_accountbank, "
                            + "entrybank.bank_currency, entrybank.bank_openorg, entrybank.bank_statementbalance",
                    new QFilter[]{new QFilter("org", QCP.in, orgPeriods.keySet()), new QFilter("isfinishinit", QCP.equals, "1")});
            for (DynamicObject row : casRecInit) {
                DynamicObject org = row.getDynamicObject("org");
                Long orgId = org.getLong("id");
                Long initPeriodId = row.getDynamicObject("initperiod").getLong("id");
                DynamicObject period = orgPeriods.get(orgId);
                if (period == null || EmptyUtil.isEmpty(period)) {
                    continue;
                }
                Long periodId = period.getLong("id");
                // An init bill is kept only when its init period id equals the org's recorded
                // period id, i.e. the reset happened in the current reconciliation period.
                if (periodId.compareTo(initPeriodId) != 0) {
                    continue;
                }
                result.put(orgId, period);
            }
            return result;
        } catch (Exception e) {
            // Logged here and then rethrown unchanged, so callers still see the original
            // exception.
            logger.error("error:", e);
            throw e;
        }
    }

    /**
     * @param orgIds 组织
     * @param type   对账类型
     * @return 类型, 组织, 账户, 币种, 重置期间 组合
     */
    public static Map<String, Boolean> resetJournal(Set<Long> orgIds, String type) throws Exception {
        // The key is type_org_account_currency_resetPeriod joined by "_", and the value is always
        // TRUE. Callers test membership rather than read the value.
        Map<String, Boolean> result = new HashMap<>(64);
        try {
            QFilter qOrg = new QFilter("org", QCP.in, orgIds);
            QFilter qStatus = new QFilter("billstatus", QCP.equals, "C");
            QFilter qType = new QFilter("entryentity.type", QCP.equals, "bank");
            // The bill filter uses entry type cash only when type equals BalanceType.CASH; every
            // other type, STATE included, filters on bank.
            if (BalanceType.CASH.getValue().equals(type)) {
                qType = new QFilter("entryentity.type", QCP.equals, "cash");
            }
            DynamicObject[] resetInitBalance = BusinessDataServiceHelper.load("cas_resetinitbalance",
                    "id, billno, org, resetinitbalperiod,modifytime, entryentity, "
                            + "entryentity.bank_accountbank, entryentity.initbalance, entryentity.cash_accountcash, "
                            + "entryentity.currency, entryentity.discarded",
                    new QFilter[]{qOrg, qStatus, qType});

            for (DynamicObject rib : resetInitBalance) {
                DynamicObject org = rib.getDynamicObject("org");
                Long orgId = org.getLong("id");
                DynamicObject resetPeriod = rib.getDynamicObject("resetinitbalperiod");
                Long resetPeriodId = resetPeriod.getLong("id");

                DynamicObjectCollection entryEntities = rib.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryEntities) {
                    Boolean discard = entry.getBoolean("discarded");
                    // Discarded entries are skipped here, because the load filter does not exclude
                    // them.
                    if (discard) {
                        continue;
                    }
                    Long account = null;
                    // Account choice depends on TYPE_JOURNAL, not on the cash/bank filter above.
                    // Entries without the chosen account or without a currency are skipped, not
                    // keyed.
                    if (TYPE_JOURNAL.equals(type)) {
                        DynamicObject bank = entry.getDynamicObject("bank_accountbank");
                        if (bank == null || EmptyUtil.isEmpty(bank)) {
                            continue;
                        }
                        account = bank.getLong("id");
                    } else {
                        DynamicObject cash = entry.getDynamicObject("cash_accountcash");
                        if (cash == null || EmptyUtil.isEmpty(cash)) {
                            continue;
                        }
                        account = cash.getLong("id");
                    }
                    DynamicObject currency = entry.getDynamicObject("currency");
                    if (currency == null || EmptyUtil.isEmpty(currency)) {
                        continue;
                    }
                    Long currencyId = currency.getLong("id");
                    String key = StringUtils.joinKeyString("_",
                            new Object[]{type, orgId, account, currencyId, resetPeriodId});
                    result.put(key, Boolean.TRUE);
                }
            }
            return result;
        } catch (Exception e) {
            logger.error("error:", e);
            throw e;
        }
    }

    /**
     * 按类型记录期初重置信息
     */
    public static void reset(String type, Set<Long> resetOrgIds, Date startDate) throws Exception {
        // Dispatches on type: STATE goes to reconciliation init bills, and every other type goes
        // to reset-initial-balance bills.
        try {
            if (BalanceType.STATE.getValue().equals(type)) {
                resetStateLog(resetOrgIds, startDate);
            } else {
                resetJournalLog(type, resetOrgIds, startDate);
            }
        } catch (Exception e) {
            // The exception is logged and swallowed, so callers never see a failure despite the
            // throws clause.
            logger.error("余额模型升级时，执行重置信息记录失败，失败信息：\n", e);
        }
    }

    /**
     * 银行对账
     *
     * @param resetOrgIds 组织
     * @param startDate   账期
     */
    private static void resetStateLog(Set<Long> resetOrgIds, Date startDate) {
        // Only reconciliation inits that have finished initialisation are logged.
        QFilter qFilter = new QFilter("org", QCP.in, resetOrgIds).and(new QFilter("isfinishinit", QCP.equals, "1"));
        if (startDate != null) {
            // These bounds narrow the load in the database. The exact match on the period begin
            // date is done below, in memory.
            qFilter.and("initperiod.begindate", QCP.large_equals, DateUtils.getDataFormat(startDate, true));
            qFilter.and("initperiod.enddate", QCP.large_equals, DateUtils.getDataFormat(startDate, false));
        }
        DynamicObject[] casRecInit = BusinessDataServiceHelper.load(
                "cas_rec_init",
                "id, org, billno,initperiod, currentperiod,isfinishinit, modifytime, entrybank, entrybank.bank_accountbank, "
                        + "entrybank.bank_currency, entrybank.bank_openorg, entrybank.bank_statementbalance",
                new QFilter[]{qFilter}, "id ASC");
        //如果开始日期不为空，则过滤期间
        if (startDate != null) {
            List<DynamicObject> saveObject = new ArrayList<>(casRecInit.length);
            for (DynamicObject casRec : casRecInit) {
                DynamicObject initPeriod = casRec.getDynamicObject("initperiod");
                Date periodDate = DateUtils.getDataFormat(initPeriod.getDate("begindate"), true);
                Date delStartDate = DateUtils.getDataFormat(startDate, true);
                // Keeps only bills whose init period begins on the same formatted day as
                // startDate. If none match, nothing is logged.
                if (periodDate.getTime() == delStartDate.getTime()) {
                    saveObject.add(casRec);
                }
            }
            if (saveObject.size() > 0) {
                BalanceModelLogHelper.doBalanceModelLog(saveObject.toArray(new DynamicObject[0]), OperateType.ADD);
            }
        } else {
            // Without a start date, every finished init bill of the orgs is logged.
            BalanceModelLogHelper.doBalanceModelLog(casRecInit, OperateType.ADD);
        }
    }

    /**
     * 日记账对账
     *
     * @param type        类型
     * @param resetOrgIds 组织
     * @param startDate   账期
     */
    private static void resetJournalLog(String type, Set<Long> resetOrgIds, Date startDate) {
        QFilter qOrg = new QFilter("org", QCP.in, resetOrgIds);
        QFilter qStatus = new QFilter("billstatus", QCP.equals, "C");
        // Entry-level conditions on the load choose which bills are loaded. The entries on those
        // bills are trimmed below before logging.
        QFilter qDiscard = new QFilter("entryentity.discarded", QCP.equals, "0");
        String typeName = "";
        if (BalanceType.JOURNAL.getValue().equals(type)) {
            qDiscard.and(new QFilter("entryentity.type", QCP.equals, "bank"));
            typeName = "bank";
        } else {
            qDiscard.and(new QFilter("entryentity.type", QCP.equals, "cash"));
            typeName = "cash";
        }
        QFilter qFilter = qOrg.and(qStatus).and(qDiscard);
        DynamicObject[] resetInitBalance = BusinessDataServiceHelper.load(
                "cas_resetinitbalance",
                "id, billno, org, resetinitbalperiod,modifytime,"
                        + "entryentity.bank_accountbank, entryentity.initbalance, entryentity.cash_accountcash, "
                        + "entryentity.currency, entryentity.discarded, entryentity.type",
                new QFilter[]{qFilter}, "id ASC");
        List<DynamicObject> addObjects = new ArrayList<>(resetInitBalance.length);
        for (DynamicObject dynamicObject : resetInitBalance) {
            // With a start date, bills whose reset period starts on a different formatted day are
            // skipped entirely, with no entry trimming, and are never logged.
            if (startDate != null) {
                DynamicObject resetInitBalPeriod = dynamicObject.getDynamicObject("resetinitbalperiod");
                Date periodStart = DateUtils.getDataFormat(resetInitBalPeriod.getDate("begindate"), true);
                Date delStartDate = DateUtils.getDataFormat(startDate, true);
                if (periodStart.getTime() != delStartDate.getTime()) {
                    continue;
                }
                addObjects.add(dynamicObject);
            }
            DynamicObjectCollection entity = dynamicObject.getDynamicObjectCollection("entryentity");
            //删除entity中类型不符或已废弃的分录信息
            String finalTypeName = typeName;
            // Removes entries of the other type, or marked discarded, from the loaded bill so the
            // log records only relevant entries. This mutates the in-memory objects that are
            // logged below.
            List<DynamicObject> remove = entity.stream().filter(o -> !o.getString("type")
                    .equals(finalTypeName) || o.getBoolean("discarded")).collect(Collectors.toList());
            entity.removeAll(remove);

        }
        //指定账期时只记录期间匹配的单据
        if (addObjects.size() > 0) {
            // addObjects can be non-empty only when startDate was given. With a start date and no
            // matching bill, neither branch logs.
            BalanceModelLogHelper.doBalanceModelLog(addObjects.toArray(new DynamicObject[0]), OperateType.ADD);
        } else if (startDate == null) {
            // Without a start date, every loaded bill is logged, each already trimmed to its
            // matching non-discarded entries.
            BalanceModelLogHelper.doBalanceModelLog(resetInitBalance, OperateType.ADD);
        }

    }

}
