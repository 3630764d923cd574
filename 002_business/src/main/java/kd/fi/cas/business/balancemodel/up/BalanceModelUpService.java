/*
 * Moves old balance rows of one account type from T_CAS_JournalBalance into the new balance-model
 * table, then recalculates them, tracking each organization's progress in t_cas_balance_upgrade.
 * doUpgrade runs the steps in a fixed order. First it registers organizations in the upgrade table
 * with fstatus '0'. It then copies their old rows page by page and sets fstatus '1' with a
 * recalculation date, recalculates those organizations and sets fstatus '2', and recalculates
 * organizations that had no old rows from their start period. Finally it hands every fstatus '2'
 * organization to the reset helper. Each step reads the statuses the previous one wrote, and
 * start-state periods and reset-journal flags gathered during migration are passed on to the
 * recalculation step.
 */
package kd.fi.cas.business.balancemodel.up;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.enums.BalanceModelMeta;
import kd.fi.cas.business.balancemodel.calculate.service.CalculateBalanceServiceService;
import kd.fi.cas.business.balancemodel.calculate.service.ICalculateBalanceService;
import kd.fi.cas.business.balancemodel.log.helper.BalanceModelBalanceHelper;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.TmcBusinessBaseHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 * 余额模型升级服务
 */
public class BalanceModelUpService {

    private static Log logger = LogFactory.getLog(BalanceModelUpService.class);
    /**
     * Type codes stored in ftype of both the old and the upgrade table. upgradeData picks the
     * target entity and table from them, only TYPE_CASH reads accountcash, and only TYPE_STATE
     * maps debit to the payment amount.
     */
    private static final String TYPE_CASH = "1";
    private static final String TYPE_JOURNAL = "2";
    private static final String TYPE_STATE = "3";

    /**
     * Separator for the duplicate-check keys built in existBalanceKey and insertBatchFields. Both
     * sides must use the same separator and field order, or rows already in the new table would
     * not be recognised.
     */
    private static final String SPLIT = "_";

    /**
     * 升级
     * @param type 账户类型
     * @param orgIds 组织
     * @param orgPeriods 组织的启用期间
     * @throws Exception 异常
     */
    public void doUpgrade(String type, Set<Long> orgIds, Map<Long, DynamicObject> orgPeriods) throws Exception {
        //配置库是否开启余额模型(只有开启了余额模型开关，才执行升级)
        boolean useBalanceModel = ExtendConfigHelper.useBalanceModel();
        // With the balance model switched off nothing is touched, not even the upgrade table, so
        // the caller's orgIds set is left unchanged.
        if (!useBalanceModel) {
            return;
        }
        //查询已经存在的升级优化表数据
        Set<Long> existOrgIds = searchExistUpgrade(type);
        //移除已经升级的orgId
        orgIds.removeAll(existOrgIds);
        //老的余额表数据迁移到升级新的升级表中
        moveOld2Upgrade(existOrgIds, type, orgIds);
        // Filled by upgradeData with start-state periods (statement type) or reset flags (other
        // types) and read by reCalculate. They only hold data for organizations that were still at
        // fstatus '0' in this run.
        Map<Long, DynamicObject> startStates = new HashMap<>(64);
        Map<String, Boolean> resetJournals = new HashMap<>(64);
        //老的数据升级到新的余额表
        upgradeData(type, startStates, resetJournals);
        //老的数据重算平衡
        reCalculate(type, startStates, resetJournals);
        //源表中没有余额的组织按启用期间重算
        reCalculateWaitUp(type, orgPeriods);
        //重置标识字段
        reset(type);
    }

    /**
     * Returns every organization already registered for this type, whatever its fstatus.
     * Organizations half-way through a previous run are therefore not inserted again.
     */
    private Set<Long> searchExistUpgrade(String type) {
        //查询升级表中已存在的组织
        String sqlUpgrade = "SELECT forgid FROM t_cas_balance_upgrade WHERE ftype = ?";
        Set<Long> existOrgIds = new HashSet<>(64);
        try (DataSet queryDataSet = DB.queryDataSet("selectUpgradeBalance", DBRoute.of("fi"), sqlUpgrade, new Object[]{type})) {
            for (Row row : queryDataSet) {
                Long orgId = row.getLong("forgid");
                existOrgIds.add(orgId);
            }
        }
        return existOrgIds;
    }

    /**
     * Registers organizations in the upgrade table with fstatus '0' in one batch. Those found in
     * the old balance table get fcomebalance '1', and those only named by the caller get
     * fcomebalance '0', which later routes them to reCalculateWaitUp. Organizations in existOrgIds
     * are skipped, and orgIds is narrowed in place to the caller-only organizations.
     */
    private void moveOld2Upgrade(Set<Long> existOrgIds, String type, Set<Long> orgIds) {

        List<Object[]> batchParameters = new ArrayList<>(64);
        // Reused for every row. clear() runs before each fill, and toArray copies the current
        // parameters into a fresh array, so entries already in batchParameters are not changed.
        List<SqlParameter> sqlParams = new ArrayList<>(4);

        //源表中的组织写入升级表

        //查询源表中的组织
        String sqlBalance = "SELECT distinct forgid from T_CAS_JournalBalance WHERE ftype=?";
        Set<Long> balanceOrgIds = new HashSet<>(64);
        try (DataSet queryDataSet = DB.queryDataSet("selectOldBalance", DBRoute.of("fi"), sqlBalance, new Object[]{type})) {
            for (Row row : queryDataSet) {
                Long orgId = row.getLong("forgid");
                //忽略平台组织
                if (orgId == null || orgId.equals(0L)) {
                    continue;
                }
                // Recorded before the existOrgIds check. An organization that is already
                // registered still counts as present in the old table, so it is removed from
                // orgIds below instead of being registered again with fcomebalance '0'.
                balanceOrgIds.add(orgId);

                long[] ids = DBServiceHelper.genLongIds("t_cas_balance_upgrade", 1);
                if (existOrgIds.contains(orgId)) {
                    continue;
                }
                //升级表中还没有的组织，加入升级表，标记为来自源表
                sqlParams.clear();
                // The parameters are added in the same order as the columns of the INSERT below.
                sqlParams.add(new SqlParameter(":FID", -5, ids[0]));
                sqlParams.add(new SqlParameter(":FORGID", -5, orgId));
                sqlParams.add(new SqlParameter(":FSTATUS", -15, "0"));
                sqlParams.add(new SqlParameter(":FCREATEDATE", 91, new Date()));
                sqlParams.add(new SqlParameter(":FTYPE", -15, type));
                sqlParams.add(new SqlParameter(":FCOMEBALANCE", -15, "1"));
                //添加
                batchParameters.add(sqlParams.toArray(new SqlParameter[sqlParams.size()]));
            }
        }
        //orgIds为源表中不存在的组织id
        orgIds.removeAll(balanceOrgIds);
        if (orgIds.size() > 0) {
            for (Long orgId : orgIds) {
                // Zero is skipped here as well, matching the filter applied to the old table.
                if (orgId.equals(0L)) {
                    continue;
                }
                sqlParams.clear();
                long[] ids = DBServiceHelper.genLongIds("t_cas_balance_upgrade", 1);
                sqlParams.add(new SqlParameter(":FID", -5, ids[0]));
                sqlParams.add(new SqlParameter(":FORGID", -5, orgId));
                sqlParams.add(new SqlParameter(":FSTATUS", -15, "0"));
                sqlParams.add(new SqlParameter(":FCREATEDATE", 91, new Date()));
                sqlParams.add(new SqlParameter(":FTYPE", -15, type));
                //表示当前组织无法从源表迁移过来
                sqlParams.add(new SqlParameter(":FCOMEBALANCE", -15, "0"));
                batchParameters.add(sqlParams.toArray(new SqlParameter[sqlParams.size()]));
            }
        }

        // Nothing new to register. The later steps still run against rows left in the upgrade
        // table by earlier calls.
        if (batchParameters.size() == 0) {
            return;
        }
        // The insert runs in its own transaction. A failure is rolled back and only logged, so
        // doUpgrade continues and the later steps work only with organizations already in the
        // upgrade table.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                String insertUpgrade = "INSERT INTO t_cas_balance_upgrade (fid, forgid, fstatus, fcreatedate, ftype, fcomebalance) VALUES (?, ?, ?, ?, ?, ?)";
                DB.executeBatch(DBRoute.of("fi"), insertUpgrade, batchParameters);
                tx.commit();
            } catch (Exception e) {
                tx.markRollback();
                logger.error("余额模型升级时，旧信息插入升级表失败，失败信息：\n", e);
            }
        }
    }

    /**
     * Copies old balance rows into the type's new balance table for every fstatus '0' organization
     * that could be locked, one page of 1000 rows ordered by id per transaction. Each finished
     * organization moves to fstatus '1', with the begin date of its recalculation period in
     * fcaldate. Before locking, it asks BalanceModelBalanceHelper for start-state periods or reset
     * flags, copies them into the caller's maps, and uses them to set FISRESET on each inserted
     * row.
     */
    private void upgradeData(String type, Map<Long, DynamicObject> startStates, Map<String, Boolean> resetJournals) throws Exception {
        //准备好要处理的组织，只处理【状态为开始的】的组织id
        String sqlUpgrade = "SELECT forgid FROM t_cas_balance_upgrade WHERE fstatus = '0' and ftype = ?";
        Set<Long> existUpgradeOrgIds = new HashSet<>(64);
        try (DataSet queryDataSet = DB.queryDataSet("selectUpgradeBalanceOrg", DBRoute.of("fi"), sqlUpgrade, new Object[]{type})) {
            for (Row row : queryDataSet) {
                Long orgId = row.getLong("forgid");
                existUpgradeOrgIds.add(orgId);
            }
        }

        String entityName = "";
        String tableName = "";
        if (TYPE_CASH.equals(type)) {
            entityName = BalanceModelMeta.CASH.getMetaName();
            tableName = BalanceModelMeta.CASH.getTableName();
        } else if (TYPE_JOURNAL.equals(type)) {
            entityName = BalanceModelMeta.JOURNAL.getMetaName();
            tableName = BalanceModelMeta.JOURNAL.getTableName();
        } else if (TYPE_STATE.equals(type)) {
            entityName = BalanceModelMeta.STATE.getMetaName();
            tableName = BalanceModelMeta.STATE.getTableName();
        }
        // These local maps are passed to insertBatchFields. Only the one matching the type is
        // filled; the other stays empty.
        Map<Long, DynamicObject> startState = new HashMap<>(2);
        Map<String, Boolean> resetJournal = new HashMap<>(2);
        if (TYPE_STATE.equals(type)) {
            startState = BalanceModelBalanceHelper.resetStatement(existUpgradeOrgIds);
            startStates.putAll(startState);
        } else {
            resetJournal = BalanceModelBalanceHelper.resetJournal(existUpgradeOrgIds, type);
            resetJournals.putAll(resetJournal);
        }
        // Granted lock keys are collected so that the finally block releases exactly those, even
        // when a page fails.
        Set<String> successLock = new HashSet<>(existUpgradeOrgIds.size());
        Set<String> failedLock = new HashSet<>(existUpgradeOrgIds.size());
        Set<Long> dealOrgIds = new HashSet<>(existUpgradeOrgIds.size());
        //批量加锁
        batchLock(existUpgradeOrgIds, successLock, failedLock, dealOrgIds);
        try {
            for (Long orgId : dealOrgIds) {
                //只处理加锁成功的组织，按id分页迁移旧余额数据
                Long lastPageId = null;
                DynamicObject lastPeriod = null;
                int pageSize = 1000;
                int page = 0;
                // Keys of old rows already handled for this organization, kept across pages. A
                // second old row with the same org, account, currency, year and month is skipped,
                // so the first one in id order wins.
                Set<String> existJournalBalances = new HashSet<>(64);
                while (true) {
                    // Reads by offset page * pageSize in id order: page 0 covers rows 0 to 999,
                    // page 1 covers rows 1000 to 1999, and so on until an empty page ends the
                    // loop. A rerun after a failure starts again at page 0 and relies on existKey
                    // to skip rows already inserted.
                    try (DataSet data = ORM.create().queryDataSet(HisBalanceModelUpService.class.getName(),
                            "cas_journalbalance",
                            "id, org, accountbank, accountcash, currency, type, period, monthstart, monthbalance, monthdebit, monthcredit, yearstart, yearbalance, yeardebit, yearcredit",
                            new QFilter[]{
                                    new QFilter("type", "=", type),
                                    new QFilter("org", "=", orgId)
                            },
                            "id", page * pageSize, pageSize)) {
                        if (data.isEmpty()) {
                            // Both values are only set when rows were read and at least one had a
                            // known period. An organization with no old rows, or none with a
                            // period, keeps fstatus '0' and is only logged.
                            if (lastPageId != null && lastPeriod != null) {
                                //执行结束、更新状态
                                try (TXHandle tx = TX.requiresNew()) {
                                    try {
                                        //记录最后的分页id和重算日期
                                        List<Object[]> paramList = new ArrayList<>(8);
                                        // Values follow the placeholder order of the UPDATE:
                                        // fstatus '1', flastpageid, ffinishdate and fcaldate, then
                                        // the WHERE values type and org. The fcaldate written here
                                        // is what reCalculate later uses as both start and end
                                        // date.
                                        paramList.add(new Object[]{"1", lastPageId, new Date(), lastPeriod.getDate("begindate"), type, orgId});
                                        String updateUpgrade = "UPDATE t_cas_balance_upgrade SET fstatus=?, flastpageid=?, ffinishdate=?, fcaldate=? WHERE ftype=? and forgid =?";
                                        DB.executeBatch(DBRouteConst.cas, updateUpgrade, paramList);
                                        tx.commit();
                                    } catch (Exception e) {
                                        tx.markRollback();
                                        logger.error("余额模型升级时，更新升级表状态失败，失败信息：\n", e);
                                        throw e;
                                    }
                                }
                                break;
                            }
                            logger.info("the next period is null or lastPageId is null or isUpdate is false, org id is:{}, type is :{}", orgId, type);
                            break;
                        }
                        Set<Long> periodIds = new HashSet<>(64);
                        // Period ids are collected from a copy, and the original data is iterated
                        // again for the inserts below.
                        try (DataSet dataCopy = data.copy()) {
                            for (Row row : dataCopy) {
                                periodIds.add(row.getLong("period"));
                            }
                        }
                        //查询已经存在的组织、币别、年、月的新余额表信息
                        Set<String> existKey = existBalanceKey(orgId, entityName);
                        DynamicObject[] periods = PeriodHelper.getPeriodByIds(periodIds);
                        // Maps period id to period so each row's year, month, begin date and end
                        // date can be looked up. A row whose period is missing from this map is
                        // not inserted.
                        Map<Long, DynamicObject> periodMap = Arrays.stream(periods).collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));

                        try (TXHandle tx = TX.requiresNew()) {
                            try {
                                List<Object[]> batchUpdateParameters = new ArrayList<>(64);
                                for (Row row : data) {
                                    // Set before insertBatchFields, so even a row it skips moves
                                    // the recorded last page id forward.
                                    lastPageId = row.getLong("id");
                                    insertBatchFields(row, batchUpdateParameters, existKey, type, periodMap, existJournalBalances, startState, resetJournal);
                                    Long periodId = row.getLong("period");
                                    DynamicObject period = periodMap.get(periodId);
                                    if (period == null || EmptyUtil.isEmpty(period)) {
                                        continue;
                                    }
                                    //记录重算用的期间
                                    if (TYPE_STATE.equals(type)) {
                                        // For the statement type, the period replaces lastPeriod
                                        // when PeriodHelper.after(lastPeriod, period) holds; for
                                        // the other types, PeriodHelper.before decides. The kept
                                        // period's begin date becomes fcaldate.
                                        if (lastPeriod == null || PeriodHelper.after(lastPeriod, period)) {
                                            lastPeriod = period;
                                        }
                                    } else {
                                        if (lastPeriod == null || PeriodHelper.before(lastPeriod, period)) {
                                            lastPeriod = period;
                                        }
                                    }
                                }
                                String insertBalance = "INSERT INTO " + tableName + "  (FID, FORGID, FACCOUNTID, FCURRENCYID, FMONTHSTART, FMONTHBALANCE, FSTARTDATE, FENDDATE, FYEAR, FMONTH, FPAYAMOUNT, FREVENUEAMOUNT, FISRESET, FISUPGRADE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                                // The insert and commit happen only when the page produced rows. A
                                // failure is rolled back, logged and rethrown, which stops the
                                // loop for all remaining organizations.
                                if (batchUpdateParameters.size() > 0) {
                                    DB.executeBatch(DBRoute.of("fi"), insertBalance, batchUpdateParameters);
                                    tx.commit();
                                }
                            } catch (Exception e) {
                                tx.markRollback();
                                logger.error("余额模型升级时，旧信息插入新余额表失败，失败信息：\n", e);
                                throw e;
                            }
                        }
                        // Advances the offset. A page whose rows were all skipped still moves on.
                        page++;
                    }
                }
            }
        } catch (Exception e) {
            // Rethrown after logging, so doUpgrade stops before recalculation; the finally block
            // still releases the locks.
            logger.error("error:", e);
            throw e;
        } finally {
            //释放加锁成功的组织
            batchRelease(successLock);
        }
    }

    /**
     * Recalculates every fstatus '1' organization of this type at its stored fcaldate, then moves
     * all of them to fstatus '2' in one UPDATE. Everything runs in one new transaction. A failure
     * is rolled back and only logged, so those organizations stay at fstatus '1' for a later run,
     * and doUpgrade continues.
     */
    private void reCalculate(String type, Map<Long, DynamicObject> startStates, Map<String, Boolean> resetJournals) throws Exception {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                String selectUpgrade = "SELECT forgid, fcaldate FROM t_cas_balance_upgrade WHERE fstatus = '1' and ftype=?";
                Set<Long> reCalOrgIds = new HashSet<>(64);
                ICalculateBalanceService calculateBalanceService = CalculateBalanceServiceService.getInstance();
                try (DataSet queryDataSet = DB.queryDataSet("selectUpgradeBalance", DBRoute.of("fi"), selectUpgrade, new Object[]{type})) {
                    for (Row row : queryDataSet) {
                        Long orgId = row.getLong("forgid");
                        Date date = row.getDate("fcaldate");
                        RequestBalanceParameter requestBalanceParameter = new RequestBalanceParameter();
                        requestBalanceParameter.setOrgId(orgId);
                        requestBalanceParameter.setType(type);
                        // Start and end date are both set to fcaldate, the date written by
                        // upgradeData.
                        requestBalanceParameter.setStartDate(date);
                        requestBalanceParameter.setEndDate(date);
                        requestBalanceParameter.setRecomputeCurrent(false);
                        if (TYPE_STATE.equals(type)) {
                            // The whole map for all organizations is passed, not just the entry
                            // for orgId.
                            requestBalanceParameter.setStartInitState(startStates);
                        } else {
                            requestBalanceParameter.setResetJournals(resetJournals);
                        }
                        calculateBalanceService.reCalculate(requestBalanceParameter);
                        reCalOrgIds.add(orgId);

                        //账户平衡表：重算日期不是起始期间时，再从起始期间重算一次
                        if (TYPE_STATE.equals(type) && startStates != null && startStates.size() != 0) {
                            // If fcaldate differs from the begin date of the organization's
                            // start-state period, a second recalculation runs from that begin date
                            // without the start-state map. If the two dates are equal, continue
                            // skips it.
                            DynamicObject period = startStates.get(orgId);
                            if (period != null && !EmptyUtil.isEmpty(period)) {
                                Date startDate = period.getDate("begindate");
                                if (date.getTime() == startDate.getTime()) {
                                    continue;
                                }
                                logger.info("recalculate statement data again, date:{}", startDate);
                                requestBalanceParameter = new RequestBalanceParameter();
                                requestBalanceParameter.setOrgId(orgId);
                                requestBalanceParameter.setType(type);
                                requestBalanceParameter.setStartDate(startDate);
                                requestBalanceParameter.setEndDate(startDate);
                                requestBalanceParameter.setRecomputeCurrent(false);
                                calculateBalanceService.reCalculate(requestBalanceParameter);
                            }
                        }
                    }
                }
                if (reCalOrgIds.size() > 0) {
                    // Marks all recalculated organizations at once. With an empty set, the guard
                    // above means no UPDATE is run.
                    String sql = "UPDATE t_cas_balance_upgrade  SET fstatus = '2'  WHERE forgid IN(" + TmcBusinessBaseHelper.idListToString(new ArrayList<>(reCalOrgIds)) + ") AND ftype=?";
                    DB.execute(DBRouteConst.cas, sql, new Object[]{type});
                }
                tx.commit();
            } catch (Exception e) {
                tx.markRollback();
                logger.error("余额模型升级时，执行重算失败，失败信息：\n", e);
            }
        }
    }

    /**
     * Handles organizations registered with fcomebalance '0' (named by the caller but absent from
     * the old table) that are not yet at fstatus '2'. Each is recalculated from the begin date of
     * its period in orgPeriods and then set to fstatus '2'. Organizations without an entry in
     * orgPeriods are skipped and keep their status; failures are rolled back and only logged.
     */
    private void reCalculateWaitUp(String type, Map<Long, DynamicObject> orgPeriods) throws Exception {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                String selectUpgrade = "SELECT forgid, fcaldate FROM t_cas_balance_upgrade WHERE fstatus != '2' and fcomebalance = '0' and ftype=?";
                Set<Long> reCalOrgIds = new HashSet<>(64);
                ICalculateBalanceService calculateBalanceService = CalculateBalanceServiceService.getInstance();
                try (DataSet queryDataSet = DB.queryDataSet("selectUpgradeBalance", DBRoute.of("fi"), selectUpgrade, new Object[]{type})) {
                    for (Row row : queryDataSet) {
                        Long orgId = row.getLong("forgid");
                        DynamicObject startPeriod = orgPeriods.get(orgId);
                        if (startPeriod == null) {
                            continue;
                        }
                        Date date = startPeriod.getDate("begindate");
                        RequestBalanceParameter requestBalanceParameter = new RequestBalanceParameter();
                        requestBalanceParameter.setOrgId(orgId);
                        requestBalanceParameter.setType(type);
                        requestBalanceParameter.setStartDate(date);
                        requestBalanceParameter.setEndDate(date);
                        requestBalanceParameter.setRecomputeCurrent(false);
                        calculateBalanceService.reCalculate(requestBalanceParameter);
                        reCalOrgIds.add(orgId);
                    }
                }
                if (reCalOrgIds.size() > 0) {
                    String sql = "UPDATE t_cas_balance_upgrade  SET fstatus = '2'  WHERE forgid IN(" + TmcBusinessBaseHelper.idListToString(new ArrayList<>(reCalOrgIds)) + ") AND ftype=?";
                    DB.execute(DBRouteConst.cas, sql, new Object[]{type});
                }
                tx.commit();
            } catch (Exception e) {
                tx.markRollback();
                logger.error("余额模型升级时，执行重算失败，失败信息：\n", e);
            }
        }
    }

    /**
     * Collects every fstatus '2' organization of this type, including ones finished in earlier
     * runs, and hands them to BalanceModelBalanceHelper.reset in a new transaction. Unlike the
     * recalculation steps, a failure here is logged and rethrown to the caller.
     */
    private void reset(String type) throws Exception {
        try {
            String selectUpgrade = "SELECT forgid, fcaldate FROM t_cas_balance_upgrade WHERE fstatus = '2' and ftype=?";
            Set<Long> resetOrgIds = new HashSet<>(64);
            try (DataSet queryDataSet = DB.queryDataSet("selectUpgradeBalance", DBRoute.of("fi"), selectUpgrade, new Object[]{type})) {
                for (Row row : queryDataSet) {
                    Long orgId = row.getLong("forgid");
                    resetOrgIds.add(orgId);
                }
            }
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    BalanceModelBalanceHelper.reset(type, resetOrgIds, null);
                } catch (Exception e) {
                    tx.markRollback();
                    logger.error("error:", e);
                    throw e;
                }
            }
        } catch (Exception e) {
            logger.error("余额模型升级时，执行重算失败，失败信息：\n", e);
            throw e;
        }
    }

    /**
     * Builds the duplicate-check keys of balances already in the new entity for one organization,
     * from org, account, currency, year and month. A null orgId gives an empty set, and balances
     * without an account are left out. The key layout must match insertBatchFields, where year and
     * month come from the period's periodyear and periodnumber.
     */
    private Set<String> existBalanceKey(Long orgId, String entityName) {
        Set<String> existKey = new HashSet<>(64);
        if (orgId == null) {
            return existKey;
        }
        DynamicObject[] balances = BusinessDataServiceHelper.load(entityName, "org, account, currency, year, month",
                new QFilter[]{
                        new QFilter("org", "=", orgId)
                });
        for (DynamicObject balance : balances) {
            DynamicObject org = balance.getDynamicObject("org");
            DynamicObject account = balance.getDynamicObject("account");
            if (account == null || EmptyUtil.isEmpty(account)) {
                continue;
            }
            Long accountId = account.getLong("id");
            DynamicObject currency = balance.getDynamicObject("currency");
            Long currencyId = currency.getLong("id");
            int year = balance.getInt("year");
            int month = balance.getInt("month");
            String keyStr = StringUtils.joinKeyString(SPLIT, new Object[]{org.getLong("id"), accountId, currencyId, year, month});
            existKey.add(keyStr);
        }
        return existKey;
    }

    /**
     * Turns one old balance row into a parameter array for the INSERT in upgradeData and appends
     * it. Nothing is appended when the row lacks an org, an account or a known period, or when its
     * key was already seen in this run or exists in the new table. Parameters are added in the
     * INSERT's column order, and the new row keeps the old row's id as FID.
     */
    private void insertBatchFields(Row row, List<Object[]> batchUpdateParameters, Set<String> existKey, String type, Map<Long, DynamicObject> periodMap, Set<String> existJournalBalances, Map<Long, DynamicObject> startState, Map<String, Boolean> resetJournal) throws Exception {
        List<SqlParameter> params = new ArrayList<>(32);
        Long rowOrgId = row.getLong("org");
        if (rowOrgId == null || rowOrgId == 0L) {
            logger.error("it shows the dirty data, that would be had org data。。。。。。");
            return;
        }

        params.add(new SqlParameter(":FID", -5, row.getLong("id")));
        params.add(new SqlParameter(":forgid", -5, row.getLong("org")));
        Long rowAccountId = null;
        // Cash rows take the account from accountcash; journal and statement rows take it from
        // accountbank.
        if (TYPE_CASH.equals(type)) {
            rowAccountId = row.getLong("accountcash");
            params.add(new SqlParameter(":faccountid", -5, rowAccountId));
        } else {
            rowAccountId = row.getLong("accountbank");
            params.add(new SqlParameter(":faccountid", -5, rowAccountId));
        }
        if (rowAccountId == null || rowAccountId == 0L) {
            logger.error("it displays the dirty data, that would be had account data。。。。。。");
            return;
        }
        Long rowCurrencyId = row.getLong("currency");
        params.add(new SqlParameter(":FCurrencyID", -5, rowCurrencyId));
        params.add(new SqlParameter(":FMonthStart", 3, row.getBigDecimal("monthstart")));
        params.add(new SqlParameter(":FMonthBalance", 3, row.getBigDecimal("monthbalance")));
        Long periodId = row.getLong("period");
        DynamicObject period = periodMap.get(periodId);
        if (period == null || EmptyUtil.isEmpty(period)) {
            logger.error("org:{}, account:{}, currency:{},the period is null in journal balance table, that should do continue......", new Object[]{rowOrgId, rowAccountId, rowCurrencyId});
            return;
        }
        int year = period.getInt("periodyear");
        int month = period.getInt("periodnumber");
        String key = StringUtils.joinKeyString(SPLIT, new Object[]{rowOrgId, rowAccountId, rowCurrencyId, year, month});
        // This check comes first, and the key is recorded before the existKey check. A key found
        // in the new table is therefore still remembered as handled for later pages.
        if (existJournalBalances.contains(key)) {
            logger.error("the key :{} is exist on old balance table, so return operation。。。。。", key);
            return;
        }
        existJournalBalances.add(key);
        if (existKey.contains(key)) {
            logger.error("the key :{} is exist on new table, so not do save operation。。。。。", key);
            return;
        }
        Date beginDate = period.getDate("begindate");
        Date endDate = period.getDate("enddate");
        params.add(new SqlParameter(":fstartdate", 91, beginDate));
        params.add(new SqlParameter(":fenddate", 91, endDate));
        params.add(new SqlParameter(":fyear", 4, year));
        params.add(new SqlParameter(":fmonth", 4, month));
        // Statement rows map monthdebit to the payment amount and monthcredit to revenue. The
        // other types swap them, as the else branch shows.
        if (TYPE_STATE.equals(type)) {
            params.add(new SqlParameter(":fpayamount", 3, row.getBigDecimal("monthdebit")));
            params.add(new SqlParameter(":frevenueamount", 3, row.getBigDecimal("monthcredit")));
            setStateReset(startState, rowOrgId, periodId, params);
        } else {
            params.add(new SqlParameter(":fpayamount", 3, row.getBigDecimal("monthcredit")));
            params.add(new SqlParameter(":frevenueamount", 3, row.getBigDecimal("monthdebit")));
            // Reset-journal keys use type, org, account, currency and the period id, not the year
            // and month used by the duplicate keys.
            String resetKey = StringUtils.joinKeyString(SPLIT, new Object[]{type, rowOrgId, rowAccountId, rowCurrencyId, periodId});
            setJournalReset(resetKey, params, resetJournal);
        }
        // Always '1' here, marking the row as created by the upgrade.
        params.add(new SqlParameter(":fisupgrade", -15, "1"));
        batchUpdateParameters.add(params.toArray(new SqlParameter[params.size()]));
    }

    /**
     * Adds FISRESET as '1' only when the organization's start-state period has the same id as this
     * row's period. Otherwise it adds '0', including when the map is empty or has no entry for the
     * organization. Example: a start-state period id of 7 marks only the rows of period 7.
     */
    private void setStateReset(Map<Long, DynamicObject> startState, Long rowOrgId, Long periodId, List<SqlParameter> params) {
        if (startState.size() == 0) {
            params.add(new SqlParameter(":fisreset", -15, "0"));
            return;
        }
        DynamicObject statePeriod = startState.get(rowOrgId);
        if (statePeriod != null && EmptyUtil.isNoEmpty(statePeriod)) {
            Long statePeriodId = statePeriod.getLong("id");
            if (statePeriodId.compareTo(periodId) == 0) {
                params.add(new SqlParameter(":fisreset", -15, "1"));
                return;
            }
        }
        params.add(new SqlParameter(":fisreset", -15, "0"));
    }

    /**
     * Adds FISRESET as '1' only when the key is present and mapped to TRUE. A missing key, a null
     * value or FALSE all give '0'.
     */
    private void setJournalReset(String resetKey, List<SqlParameter> params, Map<String, Boolean> resetJournal) {
        if (!resetJournal.containsKey(resetKey)) {
            params.add(new SqlParameter(":fisreset", -15, "0"));
            return;
        }
        Boolean isReset = resetJournal.get(resetKey);
        if (isReset != null && isReset) {
            params.add(new SqlParameter(":fisreset", -15, "1"));
            return;
        }
        params.add(new SqlParameter(":fisreset", -15, "0"));
    }

    /**
     * 按照组织，批量加锁
     */
    private void batchLock(Set<Long> orgIds, Set<String> successLatKeys, Set<String> failedLatKeys, Set<Long> dealOrgIds) {
        try {
            List<String> orgIdList = new ArrayList<>(orgIds.size());
            for (Long orgId : orgIds) {
                // Example: org 123 gives the key BALANCEUPGRADE_123. The prefix has no underscore,
                // so the split below yields the org id at index 1.
                String lockStr = "BALANCEUPGRADE" + "_" + orgId;
                orgIdList.add(lockStr);
            }
            // Each key comes back TRUE when granted. Granted org ids go to dealOrgIds and their
            // keys to successLatKeys; the rest go only to failedLatKeys. Locked organizations are
            // therefore skipped in this run and keep fstatus '0'.
            Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequest(orgIdList, "fi-cas-business", "upgradeBalance");
            for (Iterator<Map.Entry<String, Boolean>> iterator = lockResultMap.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, Boolean> next = iterator.next();
                String key = next.getKey();
                if (Boolean.TRUE.equals(next.getValue())) {
                    String[] keys = key.split("_");
                    Long orgId = Long.valueOf(keys[1]);
                    dealOrgIds.add(orgId);
                    successLatKeys.add(key);
                } else {
                    failedLatKeys.add(key);
                }
            }
            if (failedLatKeys != null && failedLatKeys.size() > 0) {
                logger.error(ResManager.loadKDString(String.format("加锁：旧余额升级到新余额表: %s 已被锁定，请稍后再试", failedLatKeys),
                        "BalanceModelUpService_0", "fi-cas-business", new Object[0]));
            }
        } catch (Exception e1) {
            logger.error("to get lock Exception is:", e1);
            logger.info(ResManager.loadKDString("加锁：旧余额升级到新余额表加锁失败，请稍后再试", "BalanceModelUpService_1", "fi-cas-business", new Object[0]));
            // A failed lock request is logged and rethrown, so upgradeData stops before any rows
            // are copied and no release is attempted.
            throw e1;
        }
    }

    /**
     * Releases only the keys granted by batchLock, and an empty set returns without calling the
     * mutex service. A failed release is logged and rethrown as KDBizException. Thrown from the
     * finally block in upgradeData, it replaces any exception already in flight.
     */
    private void batchRelease(Set<String> successLatKeys) {
        try {
            if (successLatKeys.size() == 0) {
                return;
            }
            List<String> keys = new ArrayList<>(successLatKeys.size());
            keys.addAll(successLatKeys);
            logger.info("释放锁：旧余额升级到新余额表：{}", successLatKeys);
            Map<String, Boolean> releaseResultMap = MutexServiceHelper.batchRelease(keys, "fi-cas-business", "upgradeBalance");
            logger.info("释放锁：旧余额升级到新余额表结果集信息: {}", SerializationUtils.toJsonString(releaseResultMap));
        } catch (Exception e1) {
            logger.error(e1);
            throw new KDBizException(ResManager.loadKDString("释放锁：旧余额升级到新余额表:失败", "BalanceModelUpService_3", "fi-cas-business", new Object[0]));
        }
    }

}
