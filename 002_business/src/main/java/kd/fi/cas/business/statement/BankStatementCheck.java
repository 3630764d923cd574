/*
 * Keeps the bank reconciliation check table t_cas_bankvccheck in step with the bank accounts each
 * organisation can see, keyed by organisation, account and currency. A scheduled run reads the
 * unprocessed account log rows, groups their ids by that key and collects their organisations. A
 * direct caller supplies those same two inputs instead. Both paths take one shared mutex, then
 * doExecute loads the organisations' accounts, execute loads the existing check rows, and
 * compareData sorts each key into insert, update or delete lists. dealData writes those lists in a
 * new transaction and, through a commit listener, marks the gathered log ids as processed.
 */
package kd.fi.cas.business.statement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.TmcBusinessBaseHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

public class BankStatementCheck implements IBankStatementCheck {
    private static final Log logger = LogFactory.getLog(BankStatementCheck.class);
    /**
     * Route for the base database, where dealData marks t_am_acctbank_log rows as processed; the
     * check table itself is written through DBRouteConst.cas.
     */
    public static final DBRoute BASE = new DBRoute("base");
    /**
     * 字符拼接标识
     */
    private static final String STRING_SPLIT_KEY = "_";

    /**
     * Both sync entry points request and release the mutex under this one key.
     */
    private static final String LOCK_KEY = "Lock_BankStatementCheck";

    /**
     * Holder class: INSTANCE is built when getInstance first touches Singleton, and JVM class
     * initialisation makes that happen once.
     */
    static class Singleton {
        private static final BankStatementCheck INSTANCE = new BankStatementCheck();
    }

    public static BankStatementCheck getInstance() {
        return Singleton.INSTANCE;
    }

    /**
     * 定时任务：按未处理的账户操作日志同步银行对账关联账户
     */
    public void syncBankAccount2StatementByLog() throws
            Exception {
        // A scheduled run that cannot get the lock only logs and returns, leaving the pending logs
        // for a later run.
        boolean locked = MutexServiceHelper.request(LOCK_KEY, "fi-cas-business", "bankstatementcheck");
        if (!locked) {
            logger.error("定时任务处理账户操作日志时，加锁失败。 锁：{}", LOCK_KEY);
            return;
        }
        try {
            // Only logs with isdeal 0 are loaded; dealData sets fisdeal to 1 once they are
            // handled, so a log is picked up again on each run until a sync covering its key
            // commits.
            DynamicObject[] accBankLogs = BusinessDataServiceHelper.load
                    ("am_acctbank_log", "id, org, acctbank, currency", new QFilter[]{new QFilter("isdeal", "=",
                            "0")});
            // Returning inside try still reaches finally, so the lock is released even when there
            // is nothing to do.
            if (accBankLogs.length == 0) {
                return;
            }
            Map<String, Set<Long>> acctLogIds = new HashMap<>(accBankLogs.length);
            Set<Long> orgIds = new HashSet<>(accBankLogs.length);
            for (DynamicObject accBankLog : accBankLogs) {
                Long orgId = accBankLog.getDynamicObject("org").getLong("id");
                Long acctBankId = accBankLog.getLong("acctbank");
                Long currencyId = accBankLog.getDynamicObject("currency").getLong("id");
                // Several logs for the same organisation, account and currency share one key, so
                // all their ids are marked processed together.
                String latKey = StringUtils.joinKeyString(STRING_SPLIT_KEY, new Object[]{orgId, acctBankId,
                        currencyId});
                Set<Long> logIds = acctLogIds.get(latKey);
                if (logIds == null) {
                    logIds = new HashSet<>(16);
                    acctLogIds.put(latKey, logIds);
                }
                logIds.add(accBankLog.getLong("id"));
                orgIds.add(orgId);
            }
            doExecute(orgIds, acctLogIds);
        } catch (Exception e) {
            logger.error("error:", e);
            throw e;
        } finally {
            boolean releaseLock = MutexServiceHelper.release(LOCK_KEY, "fi-cas-business", "bankstatementcheck");
            if (!releaseLock) {
                logger.error("定时任务处理账户操作日志时，释放锁失败。 锁：{}", LOCK_KEY);
            }
        }
    }


    public void syncBankAccount2Statement(Set<Long> orgIds, Map<String, Set<Long>> acctLogIds) throws Exception {
        boolean locked = MutexServiceHelper.request(LOCK_KEY, "fi-cas-business", "bankstatementcheck");
        if (!locked) {
            logger.error("处理账户操作日志时，加锁失败。 锁：{}", LOCK_KEY);
            // Unlike the scheduled run, a direct caller learns of a lock failure through this
            // KDBizException instead of a silent return.
            throw new KDBizException(ResManager.loadKDString("处理账户操作日志时，加锁失败。", "BankStatementCheck_1",
                    "fi-cas-business"));
        }
        try {
            doExecute(orgIds, acctLogIds);
        } catch (Exception e) {
            logger.error("error:", e);
            throw e;
        } finally {
            boolean releaseLock = MutexServiceHelper.release(LOCK_KEY, "fi-cas-business", "bankstatementcheck");
            if (!releaseLock) {
                logger.error("处理账户操作日志时，释放锁失败。 锁：{}", LOCK_KEY);
            }
        }
    }


    /**
     * Gathers, per organisation, the accounts that AccountBankHelper's filter allows and hands
     * them with the organisation set to execute. An organisation with no accounts adds nothing
     * here but stays in orgIds, so its old check rows are still loaded and then deleted.
     */
    private void doExecute(Set<Long> orgIds, Map<String, Set<Long>> acctLogIds) throws Exception {
        List<DynamicObject> accBanksArray = new ArrayList<>(orgIds.size());
        try {
            for (Long id : orgIds) {
                QFilter filter = AccountBankHelper.getAccountBankFilterByOrg(id);
                DynamicObjectCollection acctPlainColl = QueryServiceHelper.query("bd_accountbanks", "id as acctbank,company as org,currency.fbasedataid.id as currency, bank" +
                        ".bank_cate.id as bankcgsetting", new QFilter[]{filter});
                if (acctPlainColl.size() == 0) {
                    continue;
                }
                for (DynamicObject dynamicObject : acctPlainColl) {
                    // Overwrite org with the organisation queried for, so the account is keyed
                    // under that organisation rather than the company read from it; an account
                    // visible to two organisations yields one row per organisation.
                    dynamicObject.set("org", id);
                }
                accBanksArray.addAll(acctPlainColl);
            }
            this.execute(accBanksArray, acctLogIds, orgIds);
        } catch (Exception e) {
            logger.error("error:", e);
            throw e;
        }
    }

    /**
     * 处理数据：包含银行对账新增删除修改同步验证以及数据处理。
     */
    private void execute(List<DynamicObject> accBanksArray, Map<String, Set<Long>> acctLogIds) throws Exception {
        // Passes an empty organisation set, so only the organisations of the given accounts are
        // reconciled.
        this.execute(accBanksArray, acctLogIds, new HashSet<>(16));
    }

    private void execute(List<DynamicObject> accBanksArray, Map<String, Set<Long>> acctLogIds,
                         Set<Long> logOrgIds) throws Exception {

        // Copy so that adding the account organisations below does not alter the caller's set.
        Set<Long> orgIds = new HashSet<>(logOrgIds);
        List<DynamicObject> accBankList = accBanksArray;
        // Stop only when there are neither accounts nor organisations; organisations without
        // accounts must still go on so their check rows can be removed.
        if (accBankList.size() == 0 && orgIds.isEmpty()) {
            return;
        }

        for (DynamicObject accBank : accBankList) {
            Long orgId = accBank.getLong("org");
            orgIds.add(orgId);
        }
        // 账户key
        Map<String, DynamicObject> accountBankMap = getBankAccounts(accBankList);
        // 验证bankvccheck数据是否存在
        Map<String, DynamicObject> bankVccCheckMap = getVcCheckBank(orgIds);
        this.compareData(accBankList, accountBankMap, bankVccCheckMap, acctLogIds);
    }

    /**
     * 获取当前银行帐户信息
     */
    private Map<String, DynamicObject> getBankAccounts(List<DynamicObject> accountBanks) throws Exception {
        // Indexes accounts by the organisation, account and currency key; a repeated key keeps the
        // last account.
        Map<String, DynamicObject> accountBankMap = new HashMap<>(accountBanks.size());
        for (DynamicObject accountBank : accountBanks) {
            Long orgId = accountBank.getLong("org");
            Long accountId = accountBank.getLong("acctbank");
            Long currencyId = accountBank.getLong("currency");
            logger.info("获取有权限的银行账户信息(getBankAccounts), orgId:{}, accountId:{}, currencyId:{}", new Object[]{orgId, accountId,
                    currencyId});
            String latKey = StringUtils.joinKeyString(STRING_SPLIT_KEY, new Object[]{orgId, accountId, currencyId});
            accountBankMap.put(latKey, accountBank);
        }
        return accountBankMap;
    }

    private Map<String, DynamicObject> getVcCheckBank(Set<Long> orgIds) throws Exception {
        DynamicObjectCollection bankVccChecks = this.getBankVccCheck(orgIds);
        // Indexes every existing check row of the given organisations by the same key; if two rows
        // share a key the later one replaces the earlier, so only one of them is updated or
        // deleted by compareData.
        Map<String, DynamicObject> bankVccCheckMap = new HashMap<>(bankVccChecks.size());
        for (DynamicObject bankVccCheck : bankVccChecks) {
            Long orgId = bankVccCheck.getLong("org");
            Long accountId = bankVccCheck.getLong("accountbank");
            Long currencyId = bankVccCheck.getLong("currency");
            String latKey = StringUtils.joinKeyString(STRING_SPLIT_KEY, new Object[]{orgId, accountId, currencyId});
            bankVccCheckMap.put(latKey, bankVccCheck);
        }
        return bankVccCheckMap;
    }


    /**
     * 账户有bankvccheck数据则更新，无则新增；账户不存在或多余的bankvccheck数据则删除
     */
    private void compareData(List<DynamicObject> accBankList, Map<String, DynamicObject> accountBankMap,
                             Map<String, DynamicObject> bankVccCheckMap, Map<String, Set<Long>> acctLogIds) throws Exception {

        // Each key found in accBankList is removed from bankVccCheckMap as it is handled, so
        // whatever stays in the map afterwards has no account and is deleted. Example: with check
        // rows for keys A and B and accounts for A and C, A becomes an update, C an insert and B a
        // delete.
        List<Long> updateLogs = new ArrayList<>(accBankList.size());
        List<BankCheckDto> saveBankCheck = new ArrayList<>(64);
        List<BankCheckDto> updateBankCheck = new ArrayList<>(64);
        List<BankCheckDto> deleteBankCheck = new ArrayList<>(64);
        for (DynamicObject accBankLog : accBankList) {
            Long orgId = accBankLog.getLong("org");
            Long accId = accBankLog.getLong("acctBank");
            Long currencyId = accBankLog.getLong("currency");
            String latKey = StringUtils.joinKeyString(STRING_SPLIT_KEY, new Object[]{orgId, accId, currencyId});

            // Log ids are gathered for every account key, whichever list the key lands in; log
            // keys matching neither an account nor a leftover check row are not gathered and keep
            // isdeal 0.
            if (acctLogIds != null && acctLogIds.size() > 0) {
                Set<Long> ids = acctLogIds.get(latKey);
                if (ids != null && ids.size() > 0) {
                    updateLogs.addAll(ids);
                }
            }
            DynamicObject acctBank = accountBankMap.get(latKey);
            // 账户不存在时删除对账数据
            if (acctBank == null) {
                // remove rather than get, so this row is not queued a second time by the leftover
                // loop below.
                DynamicObject bankVccCheck = bankVccCheckMap.remove(latKey);
                if (bankVccCheck != null) {
                    deleteBankCheck.add(new BankCheckDto(bankVccCheck.getLong("id")));
                }
                continue;
            }
            // Removing the key marks it as handled, leaving only orphaned rows in the map.
            DynamicObject bankVccCheck = bankVccCheckMap.remove(latKey);
            Long accountbankId = acctBank.getLong("acctBank");
            Long bankcgsetting = acctBank.getLong("bankcgsetting");
            // An existing row only gets its bank category refreshed; organisation, account and
            // currency already match through the key.
            if (bankVccCheck != null && !EmptyUtil.isEmpty(bankVccCheck)) {
                BankCheckDto bankCheckDto = new BankCheckDto(bankVccCheck.getLong("id"), bankcgsetting);
                updateBankCheck.add(bankCheckDto);
                continue;
            }
            // No row exists yet, so queue an insert; saveData generates its id.
            BankCheckDto bankCheckDto = new BankCheckDto(orgId, accountbankId, currencyId, bankcgsetting);
            saveBankCheck.add(bankCheckDto);
        }
        // Remaining rows belong to keys with no current account; their log ids, if any, are marked
        // processed as well.
        if (bankVccCheckMap.size() > 0) {
            for (Map.Entry<String, DynamicObject> delObject : bankVccCheckMap.entrySet()) {
                String keyStr = delObject.getKey();
                DynamicObject value = delObject.getValue();
                BankCheckDto bankCheckDto = new BankCheckDto(value.getLong("id"));
                deleteBankCheck.add(bankCheckDto);
                Set<Long> ids = acctLogIds == null ? null : acctLogIds.get(keyStr);
                if (ids != null && ids.size() > 0) {
                    updateLogs.addAll(ids);
                }
            }
        }
        this.dealData(saveBankCheck, updateBankCheck, deleteBankCheck, updateLogs);
    }

    /**
     * 存入值
     *
     * @param saveBankChecks
     */
    private void saveData(List<BankCheckDto> saveBankChecks) {
        if (saveBankChecks.size() == 0) {
            return;
        }
        // Draws one new id per row from genLongIds and pairs them by position, so ids[i] goes with
        // the i-th DTO; all rows go in one batch on the cas route.
        List<Object[]> batchParam = new ArrayList(16);
        String sql = "INSERT INTO t_cas_bankvccheck (fid, forgid, faccountbankid,fcurrencyid,fbankcgsetting) VALUES" +
                "(?, ?, " +
                "?, " +
                "?, ?)";
        long[] ids = DBServiceHelper.genLongIds("t_cas_bankvccheck", saveBankChecks.size());
        int i = 0;
        for (BankCheckDto bankCheckDto : saveBankChecks) {
            batchParam.add(new Object[]{ids[i], bankCheckDto.getOrgId(), bankCheckDto.getAccountId(), bankCheckDto.getCurrencyId(),
                    bankCheckDto.getBankCateId()});
            i++;
        }
        DB.executeBatch(DBRouteConst.cas, sql, batchParam);
    }

    private void updateData(List<BankCheckDto> updateBankChecks) {
        if (updateBankChecks.size() == 0) {
            return;
        }
        List<Object[]> batchParam = new ArrayList(16);
        // Only the bank category changes; the row is found by its id.
        String sql = "UPDATE t_cas_bankvccheck SET fbankcgsetting = ? WHERE FID = ?";
        for (BankCheckDto bankCheckDto : updateBankChecks) {
            batchParam.add(new Object[]{bankCheckDto.getBankCateId(), bankCheckDto.getId()});
        }
        DB.executeBatch(DBRouteConst.cas, sql, batchParam);
    }

    private void deleteData(List<BankCheckDto> deleteBankChecks) {
        if (deleteBankChecks.size() == 0) {
            return;
        }
        List<Object[]> batchParam = new ArrayList(16);
        String sql = "DELETE FROM t_cas_bankvccheck WHERE FID = ?";
        for (BankCheckDto bankCheckDto : deleteBankChecks) {
            batchParam.add(new Object[]{bankCheckDto.getId()});
        }
        DB.executeBatch(DBRouteConst.cas, sql, batchParam);
    }


    private void dealData(List<BankCheckDto> saveBankCheck, List<BankCheckDto> updateBankCheck,
                          List<BankCheckDto> deleteBankCheck, List<Long> updateLogs) {
        // All three writes share one new transaction, so a failure in any of them rolls back the
        // inserts, updates and deletes together; since each key lands in exactly one list, the
        // three statements touch different rows.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                if (!saveBankCheck.isEmpty()) {
                    this.saveData(saveBankCheck);
                }
                if (!updateBankCheck.isEmpty()) {
                    this.updateData(updateBankCheck);
                }
                if (!deleteBankCheck.isEmpty()) {
                    this.deleteData(deleteBankCheck);
                }
                // 提交后标记账户操作日志为已处理
                TX.addCommitListener(new CommitListener() {
                    public void onCommitted() {
                        if (!updateLogs.isEmpty()) {
                            // The log update runs in its own new transaction, so a failure there
                            // rolls back only the log flags, not the check rows already written;
                            // those logs keep isdeal 0 and are read again on the next run.
                            try (TXHandle txh = TX.requiresNew()) {
                                try {
                                    // The IN list is built by joining the collected log ids into
                                    // the statement text; an empty list never gets here because of
                                    // the check above.
                                    String sql = "UPDATE t_am_acctbank_log  SET fisdeal = 1  WHERE fid IN(" + TmcBusinessBaseHelper.idListToString(updateLogs) + ")";
                                    DB.execute(BankStatementCheck.BASE, sql);
                                } catch (Exception e) {
                                    txh.markRollback();
                                    throw e;
                                }
                            }
                        }
                    }
                });

            } catch (Exception e) {
                // Marks the whole batch for rollback and rethrows, so the caller's finally block
                // still releases the lock.
                tx.markRollback();
                logger.error("银行存款对账同步银行账户信息异常:", e);
                throw e;
            }
        }
    }

    /**
     * 根据组织获取存量对账数据
     */
    private DynamicObjectCollection getBankVccCheck(Set<Long> orgIds) {
        // Loads the check rows of every organisation in the set, including organisations that
        // contributed no accounts.
        QFilter filter = new QFilter("org", "in", orgIds);
        DynamicObjectCollection bankChecks = QueryServiceHelper.query("cas_bankvccheck",
                "id,org, accountbank,currency", new QFilter[]{filter});
        return bankChecks;
    }

    /**
     * Carries one row action: the four-argument constructor is for inserts, the id-only one for
     * deletes, and id with bank category for updates; fields a constructor does not set stay null.
     */
    static class BankCheckDto {
        private Long id;
        private Long orgId;
        private Long accountId;
        private Long currencyId;
        private Long bankCateId;

        public BankCheckDto(Long orgId, Long accountId, Long currencyId, Long bankCateId) {
            this.orgId = orgId;
            this.accountId = accountId;
            this.currencyId = currencyId;
            this.bankCateId = bankCateId;
        }

        public BankCheckDto(Long id) {
            this.id = id;
        }

        public BankCheckDto(Long id, Long bankCateId) {
            this.id = id;
            this.bankCateId = bankCateId;
        }

        public Long getOrgId() {
            return orgId;
        }

        public void setOrgId(Long orgId) {
            this.orgId = orgId;
        }

        public Long getAccountId() {
            return accountId;
        }

        public void setAccountId(Long accountId) {
            this.accountId = accountId;
        }

        public Long getCurrencyId() {
            return currencyId;
        }

        public void setCurrencyId(Long currencyId) {
            this.currencyId = currencyId;
        }

        public Long getBankCateId() {
            return bankCateId;
        }

        public void setBankCateId(Long bankCateId) {
            this.bankCateId = bankCateId;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }
    }
}
