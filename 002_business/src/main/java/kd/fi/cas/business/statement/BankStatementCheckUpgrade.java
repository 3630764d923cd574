/*
 * Upgrade step that, before the upgrade SQL runs, deletes rows from t_cas_bankvccheck that repeat
 * another row's organisation, account and currency. beforeExecuteSqlWithResult suspends the
 * caller's transaction, runs updateStatement and reports progress or failure through the returned
 * UpgradeResult. updateStatement scans all rows, keeps the first row seen for each key and deletes
 * the rest in batches inside a new transaction.
 */
package kd.fi.cas.business.statement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.helper.TmcBusinessBaseHelper;
import kd.fi.cas.util.StringUtils;

public class BankStatementCheckUpgrade implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(BankStatementCheckUpgrade.class);

    /**
     * Batch threshold: a delete is issued once the batch already holds this many ids and one more
     * is added, so full batches carry MAX_NUMBER + 1 ids.
     */
    private static final int MAX_NUMBER = 2000;
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            // 挂起当前事务
            try (TXHandle ignore = TX.notSupported()) {
                result.setLog("kd.fi.cas.business.statement.BankStatementCheckUpgrade");
                result.setLog(ResManager.loadKDString("开始执行银行存款对账单历史数据处理。", "BankStatementCheckUpgrade_1",
                        "fi-cas-business"));
                updateStatement();
                result.setLog(ResManager.loadKDString("执行银行存款对账单历史数据处理完毕。", "BankStatementCheckUpgrade_2",
                        "fi-cas-business"));
            }
        } catch (Exception e) {
            // Failures are not thrown from here; the result is marked unsuccessful and carries the
            // exception message.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.info(e.getMessage());
            logger.info(result.getErrorInfo());
        }
        return result;
    }


    public static void updateStatement() throws Exception {
        try(TXHandle tx = TX.requiresNew()) {
            try {
                logger.info("开始处理银行存款对账重复数据");
                // The query sets no order, so which row of a duplicate group survives follows the
                // order the database returns rows in.
                String sqlBankStatement = "SELECT fid, forgid, faccountbankid, fcurrencyid FROM t_cas_bankvccheck";
                DataSet queryBankvcCheck = DB.queryDataSet("query_bankvcCheck", DBRouteConst.cas, sqlBankStatement);
                Set<String> uniqueKey = new HashSet<>(64);
                Set<Long> removeIds = new HashSet<>(64);
                try {
                    Iterator<Row> iterator  = queryBankvcCheck.iterator();
                    while (iterator.hasNext()) {
                        Row next = iterator.next();
                        long id = next.getLong("fid");
                        long orgId = next.getLong("forgid");
                        long accountId = next.getLong("faccountbankid");
                        long currencyId = next.getLong("fcurrencyid");
                        String unique = StringUtils.joinKeyString("_", new Object[]{orgId, accountId,
                                currencyId});
                        // add returns false for a key already seen, so the first row per key is
                        // kept and every later one is queued for deletion.
                        if (!uniqueKey.add(unique)) {
                            removeIds.add(id);
                        }
                    }
                } finally {
                    // Closing the DataSet in finally releases it even if reading a row fails.
                    queryBankvcCheck.close();
                }
                if (removeIds.size() > 0) {

                    Set<Long> doData = new HashSet<>(removeIds.size());
                    String deleteSql;
                    for (Long removeId : removeIds) {
                        // Example: with 4500 duplicate ids, the loop deletes 2001 ids twice,
                        // committing after each batch, and the 498 left over are deleted by the
                        // block after the loop.
                        if (doData.size() < MAX_NUMBER) {
                            doData.add(removeId);
                        } else {
                            doData.add(removeId);
                            deleteSql = "delete from t_cas_bankvccheck WHERE fid IN(" + TmcBusinessBaseHelper.idListToString(new ArrayList<>(doData)) + ")";
                            DB.execute(DBRouteConst.cas, deleteSql);
                            tx.commit();
                            doData.clear();
                        }
                    }
                    if (doData.size() > 0) {
                        deleteSql = "delete from t_cas_bankvccheck WHERE fid IN(" + TmcBusinessBaseHelper.idListToString(new ArrayList<>(doData)) + ")";
                        DB.execute(DBRouteConst.cas, deleteSql);
                        tx.commit();
                    }
                }
                logger.info("处理银行存款对账重复数据完成");
            } catch (Exception e) {
                logger.error("升级时，处理银行存款数据失败：", e);
                tx.markRollback();
                throw e;
            }
        }
    }
}
