/*
 * Occupies, releases and adjusts drafts for a batch of business bills by calling a remote lock
 * service through DispatchServiceHelper, and keeps the reverse of each batch that fully succeeded.
 * releaseOrLockDraft sends the list as JSON and matches each returned LockResult to its input by
 * source bill id. It builds a reversing DraftLockInfo for every success; on any failure it sends
 * those reverses at once and throws. Only a fully successful batch is added to rollbackInfos,
 * which rollback replays newest first through the same lockOrReleaseBill operation.
 * changeDraftLock records nothing, and rollbackInfos is per instance, so rollback undoes only
 * calls made on the same object.
 */
package kd.fi.cas.business.paysche.serive;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.bean.LockResult;
import kd.fi.cas.enums.LogOperateTypeEnum;
import kd.fi.cas.helper.CasHelper;

/**
 * 票据占用、释放服务（调用票据云的票据锁定服务）。
 * 记录本实例已执行成功的占用、释放，操作回滚时调用 rollback 做反向处理
 */
public class DraftLockServiceHelper {

    private static final Log logger = LogFactory.getLog(DraftLockServiceHelper.class);

    /**
     * Cloud, app and service identifiers passed to every invokeBizService call here; together they
     * select the remote lock service.
     */
    private static final String CLOUD = "tmc";

    private static final String APP = "cdm";

    private static final String SERVICE = "LockDraftService";

    /**
     * 已执行成功、需要在回滚时反向处理的锁定信息
     */
    private final List<DraftLockInfo> rollbackInfos = new ArrayList<>();

    /**
     * 占用或释放票据：整张占用/释放票据，按金额占用票据或完成、取消完成、删除票据交易日志。
     * 任一单据处理失败时，反向处理本次已成功的单据并抛出异常
     *
     * @param lockInfoList 票据锁定信息
     * @return 各业务单据的处理结果（含票据交易日志id）
     */
    public List<LockResult> releaseOrLockDraft(List<DraftLockInfo> lockInfoList) {
        // Null or empty input makes no remote call and returns an immutable empty list, so callers
        // cannot add to the result.
        if (lockInfoList == null || lockInfoList.isEmpty()) {
            return Collections.emptyList();
        }
        // One remote call covers the whole list, and the reply is read as a JSON array of
        // LockResult.
        String result = DispatchServiceHelper.invokeBizService(CLOUD, APP, SERVICE, "lockOrReleaseBill",
                JSON.toJSONString(lockInfoList));
        logger.info("lockOrReleaseBill result:" + result);
        // An empty or null reply parses to an empty list, and then every bill below counts as
        // failed.
        List<LockResult> results = parse(result);

        // Holds reversals only for bills that succeeded in this call, so a partial failure undoes
        // exactly those.
        List<DraftLockInfo> undoInfos = new ArrayList<>();
        StringJoiner errors = new StringJoiner("\n");
        for (DraftLockInfo lockInfo : lockInfoList) {
            // Results are matched by source bill id, not by position; a bill with no matching
            // result is treated as failed with an empty reason.
            LockResult lockResult = findResult(results, lockInfo.getSourceBillId());
            if (lockResult != null && lockResult.isSuccess()) {
                undoInfos.add(reverse(lockInfo, lockResult));
            } else {
                errors.add(getErrorMsg(lockInfo, lockResult));
            }
        }
        // One failure fails the whole batch: this call's successes are undone at once, nothing is
        // kept for rollback, and every bill's message, one per line, goes into the exception.
        if (errors.length() > 0) {
            undo(undoInfos);
            throw new KDBizException(errors.toString());
        }
        // Reversals are kept for a later rollback only after the whole batch succeeded.
        rollbackInfos.addAll(undoInfos);
        return results;
    }

    /**
     * 变更票据交易日志的占用金额
     *
     * @param changeLockInfoList 票据锁定信息（票据明细中为变更后的金额）
     * @return 各业务单据的处理结果
     */
    public List<LockResult> changeDraftLock(List<DraftLockInfo> changeLockInfoList) {
        if (changeLockInfoList == null || changeLockInfoList.isEmpty()) {
            return Collections.emptyList();
        }
        // Uses the changeLockAmount operation; no reversals are built, so rollback never undoes
        // amount changes made here.
        String result = DispatchServiceHelper.invokeBizService(CLOUD, APP, SERVICE, "changeLockAmount",
                JSON.toJSONString(changeLockInfoList));
        logger.info("changeLockAmount result:" + result);
        List<LockResult> results = parse(result);
        StringJoiner errors = new StringJoiner("\n");
        for (DraftLockInfo lockInfo : changeLockInfoList) {
            LockResult lockResult = findResult(results, lockInfo.getSourceBillId());
            if (lockResult == null || !lockResult.isSuccess()) {
                errors.add(getErrorMsg(lockInfo, lockResult));
            }
        }
        // Messages of all failed bills are joined, one per line, into a single exception.
        if (errors.length() > 0) {
            throw new KDBizException(errors.toString());
        }
        return results;
    }

    /**
     * 反向处理本实例已成功的占用、释放（按执行的相反顺序）
     */
    public void rollback() {
        if (rollbackInfos.isEmpty()) {
            return;
        }
        // The list is copied and cleared before the remote call, so a second rollback sends
        // nothing again, even if this undo fails.
        List<DraftLockInfo> undoInfos = new ArrayList<>(rollbackInfos);
        rollbackInfos.clear();
        undo(undoInfos);
    }

    private void undo(List<DraftLockInfo> undoInfos) {
        if (undoInfos.isEmpty()) {
            return;
        }
        // Reversed so the latest change is undone first; for example batches [A, B] then [C] are
        // undone as C, B, A.
        List<DraftLockInfo> ordered = new ArrayList<>(undoInfos);
        Collections.reverse(ordered);
        // Undo errors are logged and swallowed so a rollback does not replace the exception that
        // caused it; the reply is only logged.
        try {
            String result = DispatchServiceHelper.invokeBizService(CLOUD, APP, SERVICE, "lockOrReleaseBill",
                    JSON.toJSONString(ordered));
            logger.info("rollback lockOrReleaseBill result:" + result);
        } catch (Exception e) {
            logger.error("rollback draft lock error:", e);
        }
    }

    /**
     * 反向的锁定信息：整张占用与释放互换；新建/更新的交易日志删除，完成与取消完成互换，删除的交易日志按原金额重新占用
     */
    private DraftLockInfo reverse(DraftLockInfo lockInfo, LockResult lockResult) {
        // Header fields are copied unchanged; only the two id lists and each sub entry's operation
        // are swapped.
        DraftLockInfo undo = new DraftLockInfo();
        undo.setSourceBillId(lockInfo.getSourceBillId());
        undo.setSourceBillType(lockInfo.getSourceBillType());
        undo.setBizBillNo(lockInfo.getBizBillNo());
        undo.setTargetBillId(lockInfo.getTargetBillId());
        undo.setTargetBillType(lockInfo.getTargetBillType());
        undo.setBillTrade(lockInfo.getBillTrade());
        undo.setBillTradeStatus(lockInfo.getBillTradeStatus());
        // Bills that were released are locked again and bills that were locked are released.
        undo.getLockBillIdList().addAll(lockInfo.getReleaseBillIdList());
        undo.getReleaseBillIdList().addAll(lockInfo.getLockBillIdList());
        // The reverse uses the log id the service returned for each draft, and falls back to the
        // log id that was sent in.
        Map<Long, Long> logIds = lockResult.getBillIdLogIdMap();
        for (DraftAmountLockSubInfo sub : lockInfo.getLockSubInfoList()) {
            // A sub entry's own operation type overrides the bill-level one.
            String operate = CasHelper.isNotEmpty(sub.getOperateType()) ? sub.getOperateType() : lockInfo.getOperateType();
            DraftAmountLockSubInfo undoSub = new DraftAmountLockSubInfo();
            undoSub.setBillId(sub.getBillId());
            undoSub.setBillTrade(sub.getBillTrade());
            undoSub.setBillTradeStatus(sub.getBillTradeStatus());
            undoSub.setDealAmount(sub.getDealAmount());
            Long logId = logIds == null ? null : logIds.get(sub.getBillId());
            undoSub.setBillLogId(logId != null ? logId : sub.getBillLogId());
            if (LogOperateTypeEnum.COMPLETE.getValue().equals(operate)) {
                undoSub.setOperateType(LogOperateTypeEnum.CANCELCOMPLETE.getValue());
            } else if (LogOperateTypeEnum.CANCELCOMPLETE.getValue().equals(operate)) {
                undoSub.setOperateType(LogOperateTypeEnum.COMPLETE.getValue());
            } else if (LogOperateTypeEnum.DELETE.getValue().equals(operate)) {
                undoSub.setBillLogId(0L);
                undoSub.setOperateType(null);
            } else {
                undoSub.setOperateType(LogOperateTypeEnum.DELETE.getValue());
            }
            undo.getLockSubInfoList().add(undoSub);
        }
        return undo;
    }

    /**
     * A null or empty reply, or a null result from parseArray, becomes a mutable empty list.
     */
    private List<LockResult> parse(String result) {
        if (CasHelper.isEmpty(result)) {
            return new ArrayList<>();
        }
        List<LockResult> results = JSON.parseArray(result, LockResult.class);
        return results == null ? new ArrayList<>() : results;
    }

    /**
     * Linear scan that returns the first result whose non-null source bill id equals the given id;
     * later duplicates are ignored and a null id never matches.
     */
    private LockResult findResult(List<LockResult> results, Long sourceBillId) {
        for (LockResult result : results) {
            if (result.getSourceBillId() != null && result.getSourceBillId().equals(sourceBillId)) {
                return result;
            }
        }
        return null;
    }

    /**
     * The bill number falls back to the source bill id, and a missing result or message gives an
     * empty reason; bill 1001 with no result yields the localized text with 1001 and nothing after
     * it.
     */
    private String getErrorMsg(DraftLockInfo lockInfo, LockResult lockResult) {
        String billNo = CasHelper.isNotEmpty(lockInfo.getBizBillNo()) ? lockInfo.getBizBillNo()
                : String.valueOf(lockInfo.getSourceBillId());
        String reason = lockResult == null ? "" : lockResult.getErrorMsg();
        return String.format(ResManager.loadKDString("单据%1$s票据占用或释放失败：%2$s", "DraftLockServiceHelper_0",
                "fi-cas-business"), billNo, reason == null ? "" : reason);
    }
}
