/*
 * Builds the error codes for receipt bills: the submit and cancel-receipt status rules, blocks for
 * downstream use and for notes already processed further, and the period limit on business date.
 * It inherits BILL_CANNOT_NULL from BillErrorCode.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class ReceivErrorCode extends BillErrorCode {

    public ErrorCode STATUS_CANNOT_SUBMIT() {
        return ErrorCodeUtils.create("STATUS_CANNOT_SUBMIT",
                ResManager.loadKDString("只有暂存状态的单据允许提交。", "ReceivErrorCode_0", "fi-cas-business"));
    }

    public ErrorCode STATUS_CANNOT_CANCELREC() {
        return ErrorCodeUtils.create("STATUS_CANNOT_CANCELREC",
                ResManager.loadKDString("只有已收款状态的单据允许取消收款！", "ReceivErrorCode_1", "fi-cas-business"));
    }

    /**
     * Unlike the other methods, this one formats the bill number into the message itself, so the
     * returned text is final; a null billNo prints as "null".
     */
    public ErrorCode USED_CANNOT_CANCELREC(String billNo) {
        return ErrorCodeUtils.create("USED_CANNOT_CANCELREC",
                String.format(ResManager.loadKDString("收款单%s已被下游单据使用，不能取消收款！", "ReceivErrorCode_2",
                        "fi-cas-business"), billNo));
    }

    public ErrorCode CDM_CANNOT_CANCELREC() {
        return ErrorCodeUtils.create("CDM_CANNOT_CANCELREC",
                ResManager.loadKDString("收款单关联的票据已进行后续业务处理，不能取消收款！", "ReceivErrorCode_3", "fi-cas-business"));
    }

    public ErrorCode BIZDATE_BEFORE_CURRENTPERIOD() {
        return ErrorCodeUtils.create("BIZDATE_BEFORE_CURRENTPERIOD",
                ResManager.loadKDString("不允许录入当前期间之前的收款单！", "ReceivErrorCode_4", "fi-cas-business"));
    }
}
