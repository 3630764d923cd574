/*
 * Runs one balance calculation pass over a set of balance dimensions, each keyed by a string that
 * the lock messages label organization_account_currency. calculateData first locks every key in
 * dealBalanceData. If any lock is refused, the whole run fails. Otherwise each incoming Balance is
 * matched by start date against the stored data in dataSourceBalances. It is then routed to
 * saveNonLatBalance, saveNewBalance or updateBalance, which subclasses supply or override. Any
 * nonzero change in a period's closing balance is carried forward into later periods by
 * updateFollowBalance. All writes go through persistBalanceData, which is flushed once before the
 * acquired locks are released.
 */
package kd.fi.cas.business.balancemodel.calculate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.balancemodel.calculate.dao.PersistBalanceData;
import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.util.DateUtils;

/**
 * 余额
 */
public abstract class AbstractCalculateBalance implements ICalculateBalance {
    private static final Log LOGGER = LogFactory.getLog(AbstractCalculateBalance.class);

    /**
     * Collects every saved and updated balance for this pass. Subclasses write to it directly, and
     * calculateData flushes it once at the end.
     */
    protected final PersistBalanceData persistBalanceData;
    /**
     * Stored balances per dimension key. Each value is the stored data that new balances are
     * compared against and whose later periods get adjusted.
     */
    private final Map<String, BalanceData> dataSourceBalances;
    /**
     * Incoming balances per dimension key. Keys whose lock fails are removed from this map, the
     * caller's own reference, before the exception is thrown.
     */
    private final Map<String, BalanceData> dealBalanceData;
    /**
     * Accumulated across calls to setUndoBalanceLogIds. Handed to persistBalanceData only when
     * non-empty.
     */
    private Set<Long> undoBalanceLogIds;
    protected String operationType = "";

    public AbstractCalculateBalance(Map<String, BalanceData> dataSourceBalances, Map<String, BalanceData> dealBalanceData) {
        this.dataSourceBalances = dataSourceBalances;
        this.dealBalanceData = dealBalanceData;
        this.persistBalanceData = new PersistBalanceData();
        this.undoBalanceLogIds = new HashSet<Long>(32);
    }

    @Override
    public void calculateData() throws Exception {
        // An empty input returns before any lock is requested, so nothing is locked, persisted or
        // flushed.
        if (dealBalanceData.size() == 0) {
            return;
        }
        // 尝试加锁
        Set<String> successLatKeys = new HashSet<>(dealBalanceData.size());
        Set<String> failedLatKeys = new HashSet<>(dealBalanceData.size());
        // The finally block releases only the keys in successLatKeys. Keys that were never locked
        // are not released, and a failure while locking still frees the ones already acquired.
        try {

            // A separate copy of the keys is passed to batchLock, so removing failed keys from
            // dealBalanceData below does not change the set being locked.
            Set<String> latKeys = new HashSet<>(dealBalanceData.keySet());
            batchLock(latKeys, successLatKeys, failedLatKeys);
            // Locking is all-or-nothing. A single refused key aborts the run before any balance is
            // computed, and the locked keys are released in finally.
            if (failedLatKeys.size() > 0) {
                for (String failedLatKey : failedLatKeys) {
                    dealBalanceData.remove(failedLatKey);
                }
                throw new KDBizException(String.format(ResManager.loadKDString("加锁：余额维度信息(组织_账户_币别): %s 已被锁定，请稍后再试", "AbstractCalculateBalance_0", "fi-cas-business"), failedLatKeys));
            }

            for (Map.Entry<String, BalanceData> dealLatBalance : dealBalanceData.entrySet()) {
                String latKey = dealLatBalance.getKey();
                BalanceData balanceData = dealLatBalance.getValue();
                balanceData.orderBalancesDESC();
                List<Balance> balances = balanceData.getBalances();
                // A dimension with no incoming balances is skipped without touching its stored
                // data.
                if (balances == null || balances.size() == 0) {
                    continue;
                }
                //根据当前维度拿到对应的事实表里面的余额数据

                BalanceData sourceBalanceData = dataSourceBalances.get(latKey);

                LOGGER.info("====AbstractCalculateBalance===latKey:{},sourceBalanceData:{}", latKey, sourceBalanceData);
                // With no stored data for the dimension, every balance goes to saveNonLatBalance
                // with a null source. No previous-period lookup against stored data and no
                // carry-forward to later periods is possible.
                if (sourceBalanceData == null) {
                    for (Balance balance : balances) {
                        LOGGER.info("====AbstractCalculateBalance===latKey:{},sourceBalanceData:{}, table:{}",
                                latKey, sourceBalanceData, balance.getBalanceTableName());
                        saveNonLatBalance(balance, sourceBalanceData, balanceData);
                    }
                } else {
                    for (Balance balance : balances) {
                        Date startDate = balance.getStartDate();
                        LOGGER.info("====AbstractCalculateBalance===latKey:{},startDate:{}, balance table:{}", latKey, startDate, balance.getBalanceTableName());
                        Balance sourceBalance = sourceBalanceData.getBalance(startDate);
                        LOGGER.info("====AbstractCalculateBalance===latKey:{},sourceBalance:{}, balance table:{}", latKey, sourceBalance, balance.getBalanceTableName());

                        // A stored balance for the same start date means the period already exists
                        // and is updated. Otherwise a new period is saved between the existing
                        // ones.
                        if (sourceBalance == null) {
                            saveNewBalance(balance, sourceBalanceData, balanceData);
                        } else {
                            updateBalance(sourceBalanceData, balance);
                        }
                    }
                }
            }

            // The undo log ids must be set before flush so they are written in the same batch as
            // the balances.
            if (undoBalanceLogIds.size() > 0) {
                persistBalanceData.setBalanceLogIds(undoBalanceLogIds);
            }
            persistBalanceData.flush();
        } catch (Exception e) {
            LOGGER.error("error:", e);
            // The exception is logged and rethrown unchanged, and the finally block still releases
            // the acquired locks.
            throw e;

        } finally {
            //释放锁
            batchRelease(successLatKeys);
        }
    }

    @Override
    public void setUndoBalanceLogIds(Set<Long> undoBalanceLogIds) {
        // Uses addAll rather than replacing the set, so repeated calls merge their ids and
        // duplicates collapse.
        this.undoBalanceLogIds.addAll(undoBalanceLogIds);
    }

    /**
     * 修改余额
     *
     * @param sourceBalanceData  事实数据
     * @param balance 待保存余额
     */
    protected void updateBalance(BalanceData sourceBalanceData, Balance balance) throws Exception {
        // Default update path. The subclass computes the change in closing balance for this
        // period, the stored data is given the new balance, and the same change is then pushed
        // into later periods.
        BigDecimal difference = BigDecimal.ZERO;

        difference = difference.add(doUpdateBalance(sourceBalanceData, balance));

        // The stored entry is replaced before carrying forward, so the stored data holds this
        // period's new values when later periods are adjusted.
        sourceBalanceData.replaceBalance(balance);
        updateFollowBalance(sourceBalanceData, balance, difference);
    }

    /**
     * 保存新余额
     *
     * @param balance 待保存余额
     * @param sourceBalanceData 事实数据
     * @param balanceData 待处理数据
     */
    protected void saveNewBalance(Balance balance, BalanceData sourceBalanceData, BalanceData balanceData) throws Exception {

        // Default path for a period not yet stored. When sourceBalanceData is null, as in the
        // no-stored-data branch, the balance is saved but no later periods are adjusted.
        BigDecimal difference = BigDecimal.ZERO;
        difference = difference.add(doSaveBalance(sourceBalanceData, balanceData, balance));

        if (sourceBalanceData != null) {
            sourceBalanceData.replaceBalance(balance);
            updateFollowBalance(sourceBalanceData, balance, difference);
        }
    }

    /**
     * 更新后续余额
     *
     * @param sourceBalanceData 事实数据
     * @param balance 待保存余额
     * @param difference   余额差异
     * @throws Exception
     */
    protected void updateFollowBalance(BalanceData sourceBalanceData, Balance balance, BigDecimal difference) throws Exception {
        // A zero change leaves later periods as they are, and no update is persisted for them.
        if (BigDecimal.ZERO.compareTo(difference) == 0) {
            return;
        }
        Date startDate = balance.getStartDate();
        List<Balance> balancesList = null;
        if (sourceBalanceData != null) {
            balancesList = sourceBalanceData.getBalances();
        }
        if (balancesList == null){
            return;
        }
        // Only periods strictly after this start date are adjusted. The period itself was already
        // written by the caller.
        List<Balance> followBalances = balancesList.stream().filter(e -> e.getStartDate().getTime() > startDate.getTime()).collect(Collectors.toList());
        if (followBalances.size() == 0) {
            return;
        }


        // Later periods are processed in ascending start-date order, so the first reset period met
        // is the earliest one.
        orderObjectDESC(followBalances);

        for (Balance followBalance : followBalances) {
            Date followBalanceDate = followBalance.getStartDate();
            Balance follow = sourceBalanceData.getBalance(followBalanceDate);
            // A reset period starts a new chain. It and every period after it keep their values.
            // For example, with later periods Feb, Mar (reset) and Apr, only Feb is adjusted.
            boolean isReset = follow.isReset();
            if (isReset) {
                break;
            }
            BigDecimal fMonthStart = follow.getMonthStart();
            BigDecimal fMonthBalance = follow.getMonthBalance();
            if (fMonthStart == null) {
                fMonthStart = BigDecimal.ZERO;
            }
            if (fMonthBalance == null) {
                fMonthBalance = BigDecimal.ZERO;
            }
            // Both opening and closing amounts shift by the same difference, and null amounts
            // count as zero. Example: difference 100 on Feb with start 500 and balance 600 gives
            // start 600 and balance 700.
            follow.setMonthStart(fMonthStart.add(difference));
            follow.setMonthBalance(fMonthBalance.add(difference));
            sourceBalanceData.replaceBalance(follow);
            // Each adjusted later period is written to stored data and queued for update, so a
            // later period changed by several dimensions' balances sees the running values.
            persistBalanceData.updateBalance(follow);
        }
    }

    /**
     * 修改前的余额数据
     *
     * @param sourceBalanceData
     * @param balance
     * @return
     * @throws Exception
     */
    protected abstract BigDecimal doUpdateBalance(BalanceData sourceBalanceData, Balance balance) throws Exception;

    /**
     * 保存新余额
     *
     * @param sourceBalanceData 事实表数据
     * @param balanceData    下单数据
     * @param balance      待保存余额
     */
    protected BigDecimal doSaveBalance(BalanceData sourceBalanceData, BalanceData balanceData, Balance balance) throws Exception {
        // Default save for a new period. The incoming monthBalance is treated as the period's
        // movement, and the opening amount is taken from the previous period's closing balance
        // when one is found.
        Date startDate = balance.getStartDate();

        Set<Date> dates = null;
        // Previous periods are searched among the stored data's dates when stored data exists,
        // otherwise among the incoming data's own dates.
        if (sourceBalanceData != null) {
            sourceBalanceData.setStartDate(startDate);
            dates = sourceBalanceData.getStartDates();
        } else {
            dates = balanceData.getStartDates();
        }

        BigDecimal monthStart = balance.getMonthStart();
        if (monthStart == null) {
            monthStart = BigDecimal.ZERO;
        }

        BigDecimal monthBalance = balance.getMonthBalance();
        if (monthBalance == null) {
            monthBalance = BigDecimal.ZERO;
        }

        BigDecimal difference = BigDecimal.ZERO;

        //倒查前一期余额
        Date preDate = DateUtils.preDate(dates, startDate);
        Balance preBalance = null;
        // A previous balance is looked up only when the returned date is earlier than startDate.
        // The incoming data is checked before the stored data.
        if (preDate.getTime() < startDate.getTime()) {
            //上期不是初始化，倒查上期余额
            if (balanceData != null) {
                preBalance = balanceData.getBalance(preDate);
            }

            if (sourceBalanceData != null && preBalance == null) {
                preBalance = sourceBalanceData.getBalance(preDate);
            }
        }

        // Without a previous balance, the incoming monthStart, or zero when it is null, stays as
        // the opening amount.
        if (preBalance != null) {
            BigDecimal preMonthBalance = preBalance.getMonthBalance();
            monthStart = preMonthBalance;
        }

        balance.setMonthStart(monthStart);
        // Example: previous closing 1000 and incoming monthBalance 200 give monthStart 1000 and
        // monthBalance 1200.
        BigDecimal newMonthBalance = monthStart.add(monthBalance);
        balance.setMonthBalance(newMonthBalance);

        // The returned difference reduces to the incoming monthBalance. In the example above it is
        // 200, which updateFollowBalance adds to later periods.
        difference = difference.add(newMonthBalance.subtract(monthStart));

        persistBalanceData.saveBalance(balance);
        return difference;
    }

    /**
     * 保存无事实数据的余额
     *
     * @param balance
     * @param sourceBalanceData
     * @param balanceData
     */
    protected abstract void saveNonLatBalance(Balance balance, BalanceData sourceBalanceData, BalanceData balanceData) throws Exception;


    /**
     * 对象按startDate升序
     * @param balances
     */
    private void orderObjectDESC(List<Balance> balances) {
        // Sorts by start date ascending. An exception from reading the dates is logged and the
        // pair compares as equal.
        Collections.sort(balances, new Comparator<Balance>() {
            @Override
            public int compare(Balance b1, Balance b2) {
                try {
                    if (b1.getStartDate().getTime() >= b2.getStartDate().getTime()) {
                        return 1;
                    } else {
                        return -1;
                    }
                } catch (Exception e) {
                    LOGGER.info("error:", e);
                }
                return 0;
            }
        });
    }

    /**
     * Requests all keys in one batch call to MutexServiceHelper under the balanceCalculate group.
     * Each key is sorted into the success or failure set by its result.
     */
    private void batchLock(Set<String> latKeys, Set<String> successLatKeys, Set<String> failedLatKeys) {
        try {
            //加锁
            List<String> latKeyList = new ArrayList<>(latKeys.size());
            latKeyList.addAll(latKeys);
            Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequest(latKeyList, "fi-cas-business", "balanceCalculate");

            Iterator<Map.Entry<String, Boolean>> iterator = lockResultMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Boolean> next = iterator.next();
                String key = next.getKey();
                // Only an explicit TRUE counts as locked. A false or null result puts the key in
                // failedLatKeys, and a key absent from the result map lands in neither set.
                if (Boolean.TRUE.equals(next.getValue())) {
                    successLatKeys.add(key);
                } else {
                    failedLatKeys.add(key);
                }
            }
            // Refused keys are only logged here. Raising the exception is left to calculateData,
            // which also drops them from dealBalanceData.
            if (failedLatKeys != null && failedLatKeys.size() > 0) {
                LOGGER.info(ResManager.loadKDString(String.format("加锁：余额维度信息(组织_账户_币别): %s 已被锁定，请稍后再试", failedLatKeys),"AbstractCalculateBalance_0", "fi-cas-business", new Object[0]));
            }
            return;
        } catch (Exception e1) {
            LOGGER.error("to get lock Exception is:", e1);
            LOGGER.info(ResManager.loadKDString("加锁：余额维度信息(组织_账户_币别)加锁失败，请稍后再试", "AbstractCalculateBalance_1", "fi-cas-business", new Object[0]));
            // A failure of the lock call itself is logged and rethrown. successLatKeys then holds
            // only the results gathered before the error.
            throw e1;
        }
    }

    /**
     * Releases the given keys in one batch call under the same balanceCalculate group used by
     * batchLock.
     */
    private void batchRelease(Set<String> successLatKeys) {
        try {
            // Nothing was locked, so no release call is made.
            if (successLatKeys.size() == 0) {
                return;
            }
            //释放锁
            List<String> keys = new ArrayList<>(successLatKeys.size());
            keys.addAll(successLatKeys);
            LOGGER.info("释放锁：余额维度信息(组织_账户_币别)：{}", successLatKeys);
            // The per-key release results are only logged as JSON. A false result does not raise
            // an error.
            Map<String, Boolean> releaseResultMap = MutexServiceHelper.batchRelease(keys, "fi-cas-business", "balanceCalculate");
            LOGGER.info("释放锁：余额维度信息(组织_账户_币别)结果集信息: {}", SerializationUtils.toJsonString(releaseResultMap));
        } catch (Exception e1) {
            LOGGER.error(e1);
            // Because this runs from a finally block, throwing here replaces any exception already
            // propagating from calculateData.
            throw new KDBizException(ResManager.loadKDString("释放锁：余额维度信息(组织_账户_币别)结果:失败", "AbstractCalculateBalance_3", "fi-cas-business", new Object[0]));
        }
    }

    @Override
    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }
}
