/*
 * Subclasses supply the main update and the two branch lists. syncStatus runs the main process,
 * then each getBranchProcess item in its own new transaction, then each getBranchProcessAfter item
 * without one. It folds all branch errors into one SyncStatusResult, in branch order and each
 * prefixed with the branch name. A branch counts as failed whether it returns non-null text or
 * throws.
 */
package kd.fi.cas.business.ebservice.service.sync.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.ebservice.bean.EBResultStatusCode;
import kd.fi.cas.business.ebservice.bean.SyncStatusInfo;
import kd.fi.cas.business.ebservice.bean.SyncStatusResult;

/**
 * 同步付款单据状态的模板：
 * 主流程（更新付款单据）在独立事务中执行，失败则本次同步失败；
 * 主流程成功后依次执行各分支流程（登账、反写、消息等），每个分支独立事务，
 * 分支失败只记录错误信息，不影响主流程和其他分支；最后执行事务外的后置分支
 */
public abstract class AbstractPayBillSyncStatusService {

    private static final Log logger = LogFactory.getLog(AbstractPayBillSyncStatusService.class);

    /**
     * 分支流程
     */
    public interface IBranchProcess {

        /**
         * 执行分支流程，返回错误信息，成功时返回 null
         */
        String doBranchProcessWithoutException();

        /**
         * 分支流程名称
         */
        String getProcessName();
    }

    /**
     * 主流程：按银企返回的状态更新付款单据
     */
    protected abstract void doSyncStatusMainProcess(SyncStatusInfo info);

    /**
     * 主流程之后的分支流程
     */
    protected abstract List<IBranchProcess> getBranchProcess();

    /**
     * 分支流程之后的后置流程
     */
    protected List<IBranchProcess> getBranchProcessAfter() {
        // The default is no post processes; subclasses override this to add steps that run outside
        // a transaction.
        return Collections.emptyList();
    }

    /**
     * 同步付款单据状态
     *
     * @param info 银企返回的同步状态信息
     * @return 同步结果：主流程失败为 ERROR，分支流程失败时为 ERROR 并带各分支的错误信息
     */
    public SyncStatusResult syncStatus(SyncStatusInfo info) {
        SyncStatusResult result = new SyncStatusResult();
        // info must not be null. The ID is copied first so that every result, including failures,
        // names the bill.
        result.setPayBillId(info.getPayBillId());
        // Closing this handle settles the main process's work before any branch starts, so later
        // branch failures cannot undo it.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                doSyncStatusMainProcess(info);
            } catch (Exception e) {
                logger.error("sync status main process error, payBillId:" + info.getPayBillId(), e);
                // Marks the new transaction for rollback so a partial update is discarded; the
                // return then skips every branch.
                tx.markRollback();
                result.setStatusCode(EBResultStatusCode.ERROR);
                result.setErrMsg(e.getMessage());
                return result;
            }
        }

        List<String> errors = new ArrayList<>();
        // Branch lists are fetched only after the main process succeeds. The post list runs after
        // all ordinary branches, even if some of them failed.
        doBranchProcess(getBranchProcess(), errors, true);
        doBranchProcess(getBranchProcessAfter(), errors, false);

        if (errors.isEmpty()) {
            result.setStatusCode(EBResultStatusCode.SUCCESS);
        } else {
            // Errors are joined by newlines; for example, branch errors "journal: x" and "msg: y"
            // become those two texts on separate lines in errMsg.
            StringJoiner errMsg = new StringJoiner("\n");
            errors.forEach(errMsg::add);
            result.setStatusCode(EBResultStatusCode.ERROR);
            result.setErrMsg(errMsg.toString());
        }
        return result;
    }

    /**
     * A null list is skipped. Processes run in list order, and one failure never stops the ones
     * after it.
     */
    private void doBranchProcess(List<IBranchProcess> processes, List<String> errors, boolean inTransaction) {
        if (processes == null) {
            return;
        }
        for (IBranchProcess process : processes) {
            String error;
            if (inTransaction) {
                try (TXHandle tx = TX.requiresNew()) {
                    error = runBranch(process);
                    // A branch that reports an error has only its own transaction rolled back;
                    // earlier branches keep their changes.
                    if (error != null) {
                        tx.markRollback();
                    }
                }
            } else {
                // Post processes run with no new transaction opened here, so nothing marks their
                // partial work for rollback.
                error = runBranch(process);
            }
            if (error != null) {
                errors.add(process.getProcessName() + ": " + error);
            }
        }
    }

    private String runBranch(IBranchProcess process) {
        try {
            logger.info("sync status branch process:" + process.getProcessName());
            return process.doBranchProcessWithoutException();
        } catch (Exception e) {
            logger.error("sync status branch process error:" + process.getProcessName(), e);
            // Turns a thrown exception into error text, using the class name when the message is
            // null. For example, a NullPointerException without a message becomes
            // "java.lang.NullPointerException", so a failure is never read as success.
            return e.getMessage() == null ? e.getClass().getName() : e.getMessage();
        }
    }
}
