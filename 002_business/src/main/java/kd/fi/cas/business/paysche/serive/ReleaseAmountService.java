/*
 * Releases amounts from pending payment bills the caller has loaded, then persists the result.
 * releaseAmt indexes bills and entries by id, and spends each release amount across its listed
 * entries in order, lowering each entry through reduceEntry. It also sums, per upstream entry id,
 * how much was released. Entries brought to zero actual amount are removed; changed bills that
 * keep entries are saved, and the others are deleted, both under one OperateOption that carries
 * the upstream release map as JSON. The two id sets are filled by releaseAmt and read through
 * their getters afterwards.
 */
package kd.fi.cas.business.paysche.serive;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.paysche.PayScheHelper;
import kd.fi.cas.business.paysche.bean.ReleaseAmtInfo;
import kd.fi.cas.enums.PayScheOpType;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;

/**
 * 释放待排程付款单的金额：
 * 按释放信息依次扣减付款单分录的金额，扣减为零的分录删除，分录全部删除的付款单删除；
 * 通过付款单保存（删除）操作把释放金额反写给上游单据
 */
public class ReleaseAmountService {

    private static final Log logger = LogFactory.getLog(ReleaseAmountService.class);

    private final List<DynamicObject> payBillList;

    private final List<ReleaseAmtInfo> releaseInfoList;

    private final PayScheOpType opType;

    /**
     * Filled only by releaseAmt and never cleared, so repeated calls on one instance accumulate
     * ids.
     */
    private final Set<Long> deletedPayEntryIdSet = new HashSet<>();

    private final Set<Long> releaseAmountPayScheIdSet = new HashSet<>();

    public ReleaseAmountService(List<DynamicObject> payBillList, List<ReleaseAmtInfo> releaseInfoList, PayScheOpType opType) {
        this.payBillList = payBillList;
        this.releaseInfoList = releaseInfoList;
        this.opType = opType;
    }

    public void releaseAmt() {
        Map<Long, DynamicObject> payBillMap = new LinkedHashMap<>();
        Map<Long, DynamicObject> entryMap = new LinkedHashMap<>();
        // Links each entry id back to its bill so the bill of a reduced entry can be marked as
        // changed.
        Map<Long, DynamicObject> entryBillMap = new LinkedHashMap<>();
        for (DynamicObject payBill : payBillList) {
            payBillMap.put(payBill.getLong("id"), payBill);
            for (DynamicObject entry : payBill.getDynamicObjectCollection("entry")) {
                entryMap.put(entry.getLong("id"), entry);
                entryBillMap.put(entry.getLong("id"), payBill);
            }
        }

        // 上游分录id -> 释放金额
        Map<Long, BigDecimal> sourceEntryRelease = new LinkedHashMap<>();
        Set<DynamicObject> changedBills = new LinkedHashSet<>();
        String backReason = null;
        for (ReleaseAmtInfo releaseInfo : releaseInfoList) {
            // A null release amount counts as zero, so that info releases nothing and passes the
            // excess check.
            BigDecimal remain = releaseInfo.getReleaseAmt() == null ? BigDecimal.ZERO : releaseInfo.getReleaseAmt();
            for (Long entryId : releaseInfo.getPayEntryIdList()) {
                // Stops once the amount is spent and skips entry ids not found in the loaded
                // bills. Example: releasing 150 over entries of 100 and 80 takes 100 then 50 and
                // leaves the second entry at 30.
                if (remain.signum() <= 0) {
                    break;
                }
                DynamicObject entry = entryMap.get(entryId);
                if (entry == null) {
                    continue;
                }
                BigDecimal actAmt = entry.getBigDecimal("e_actamt");
                // Takes at most the entry's actual amount; an entry with zero or negative actual
                // amount is skipped.
                BigDecimal release = remain.min(actAmt);
                if (release.signum() <= 0) {
                    continue;
                }
                DynamicObject payBill = entryBillMap.get(entryId);
                reduceEntry(payBill, entry, release);
                remain = remain.subtract(release);
                changedBills.add(payBill);
                long sourceEntryId = entry.getLong("e_sourcebillentryid");
                // Entries whose upstream entry id is 0 are left out of the map; merge sums the
                // amounts when several pay entries share one upstream entry.
                if (sourceEntryId != 0L) {
                    sourceEntryRelease.merge(sourceEntryId, release, BigDecimal::add);
                }
            }
            // Any unspent amount aborts the run with the excess in the message; releasing 200 over
            // entries of 100 and 80 throws with 20.
            if (remain.signum() > 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("释放金额超过待排程付款单的可释放金额，超出金额：%s",
                        "ReleaseAmountService_0", "fi-cas-business"), remain.toPlainString()));
            }
            if (releaseInfo.getPayScheId() != null) {
                releaseAmountPayScheIdSet.add(releaseInfo.getPayScheId());
            }
            // The last non-empty back reason across all infos wins.
            if (CasHelper.isNotEmpty(releaseInfo.getBackReason())) {
                backReason = releaseInfo.getBackReason();
            }
        }

        List<DynamicObject> saveBills = new ArrayList<>();
        List<Object> deleteBillIds = new ArrayList<>();
        // Only bills changed in this run are pruned, so a zero entry on an untouched bill stays.
        for (DynamicObject payBill : changedBills) {
            DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
            Iterator<DynamicObject> it = entries.iterator();
            while (it.hasNext()) {
                DynamicObject entry = it.next();
                if (entry.getBigDecimal("e_actamt").signum() == 0) {
                    deletedPayEntryIdSet.add(entry.getLong("id"));
                    it.remove();
                }
            }
            // A bill left with no entries is deleted by primary key; otherwise it goes through
            // PayScheHelper.sumPayBillHead before saving.
            if (entries.isEmpty()) {
                deleteBillIds.add(payBill.getPkValue());
            } else {
                PayScheHelper.sumPayBillHead(payBill);
                saveBills.add(payBill);
            }
        }

        // Save and delete share one option, so both see the full release map and back reason.
        OperateOption option = createOption(sourceEntryRelease, backReason);
        if (!saveBills.isEmpty()) {
            // A failed save throws with the decoded message before any delete runs.
            OperationResult result = SaveServiceHelper.saveOperate("cas_paybill", saveBills.toArray(new DynamicObject[0]), option);
            if (!result.isSuccess()) {
                throw new KDBizException(OperateServiceHelper.decodeErrorMsg(result));
            }
        }
        if (!deleteBillIds.isEmpty()) {
            OperateServiceHelper.execOperate("delete", "cas_paybill", deleteBillIds.toArray(), option);
        }
        logger.info("release pay sche amount, opType:" + opType + ", saved:" + saveBills.size()
                + ", deleted bills:" + deleteBillIds + ", deleted entries:" + deletedPayEntryIdSet);
    }

    /**
     * 扣减分录金额：应付、付款、未结算、锁定金额及对应本位币金额
     */
    private void reduceEntry(DynamicObject payBill, DynamicObject entry, BigDecimal release) {
        // A zero exchange rate is replaced by 1, so the local amounts then equal the transaction
        // amounts.
        BigDecimal rate = payBill.getBigDecimal("exchangerate");
        if (rate.signum() == 0) {
            rate = BigDecimal.ONE;
        }
        // The actual amount is lowered by the exact release and cannot go below zero, because
        // release never exceeds it; the other amounts are floored at zero. Example: actual 100,
        // lock 60, release 70 gives actual 30, lock 0, unlocked 30, and at rate 7 a local amount
        // of 210.
        entry.set("e_actamt", entry.getBigDecimal("e_actamt").subtract(release));
        entry.set("e_payableamt", entry.getBigDecimal("e_payableamt").subtract(release).max(BigDecimal.ZERO));
        entry.set("e_unsettledamt", entry.getBigDecimal("e_unsettledamt").subtract(release).max(BigDecimal.ZERO));
        BigDecimal lockAmt = entry.getBigDecimal("e_lockamt").subtract(release).max(BigDecimal.ZERO);
        entry.set("e_lockamt", lockAmt);
        entry.set("e_unlockamt", entry.getBigDecimal("e_actamt").subtract(lockAmt).max(BigDecimal.ZERO));
        entry.set("e_localamt", entry.getBigDecimal("e_actamt").multiply(rate));
        entry.set("e_payablelocamt", entry.getBigDecimal("e_payableamt").multiply(rate));
        entry.set("e_unsettledlocalamt", entry.getBigDecimal("e_unsettledamt").multiply(rate));
    }

    /**
     * Fixed flags are set on every save or delete; payScheOPType is the enum name in lower case,
     * and payScheRelease is the upstream release map serialized with fastjson.
     */
    private OperateOption createOption(Map<Long, BigDecimal> sourceEntryRelease, String backReason) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignorewarn", "true");
        option.setVariableValue("isSchePush", "1");
        option.setVariableValue("isPayScheBack", "true");
        option.setVariableValue("payScheOPType", opType.name().toLowerCase());
        option.setVariableValue("payScheRelease", JSON.toJSONString(sourceEntryRelease));
        // backReason is set only when at least one release info carried a non-empty reason.
        if (backReason != null) {
            option.setVariableValue("backReason", backReason);
        }
        return option;
    }

    /**
     * 分录金额全部释放而删除的付款单分录id
     */
    public Set<Long> getDeletedPayEntryIdSet() {
        // Returns the live set, which is filled only once releaseAmt has run.
        return deletedPayEntryIdSet;
    }

    /**
     * 已释放金额的付款排程单id
     */
    public Set<Long> getReleaseAmountPayScheIdSet() {
        // Returns the live set; schedule ids are added only for infos that passed the excess
        // check.
        return releaseAmountPayScheIdSet;
    }
}
