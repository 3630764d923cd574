/*
 * Serializable result of a scheduling call that pushes, refunds or deletes payment bills. It holds
 * an RpcStatus, an error message, the failed schedule ids, the schedule and payment entry pairs
 * that succeeded, and the ids of removed payment entries. status starts null until set, and every
 * collection starts empty.
 */
package kd.fi.cas.business.paysche.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 推付款单/退款/删除的执行结果
 */
public class PayRpcResult implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized results readable across rebuilds of this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 状态
     */
    private RpcStatus status;

    /**
     * 错误信息
     */
    private String errMsg;

    /**
     * 失败的付款排程单ID
     */
    private List<Long> errPayScheIdList = new ArrayList<>(4);

    /**
     * 成功的排程单与付款单分录
     */
    private List<PayScheRpcResult> successList = new ArrayList<>(4);

    /**
     * 被删除的付款单分录ID
     */
    private Set<Long> delEntryIdSet = new HashSet<>(4);

    public RpcStatus getStatus() {
        return status;
    }

    public void setStatus(RpcStatus status) {
        this.status = status;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public List<Long> getErrPayScheIdList() {
        return errPayScheIdList;
    }

    public void setErrPayScheIdList(List<Long> errPayScheIdList) {
        this.errPayScheIdList = errPayScheIdList;
    }

    public List<PayScheRpcResult> getSuccessList() {
        return successList;
    }

    public void setSuccessList(List<PayScheRpcResult> successList) {
        this.successList = successList;
    }

    /**
     * delEntryIdSet is a Set, so an entry id that is reported twice is kept only once.
     */
    public Set<Long> getDelEntryIdSet() {
        return delEntryIdSet;
    }

    public void setDelEntryIdSet(Set<Long> delEntryIdSet) {
        this.delEntryIdSet = delEntryIdSet;
    }
}
