/*
 * Carries the status the bank-enterprise service returns for one pay bill, and is the input to
 * AbstractPayBillSyncStatusService.syncStatus, whose result copies payBillId from it. It holds a
 * result code and error text, the pay bill and bank bill IDs, the source type, the bank
 * transaction status, a rejection flag and opinion, a submission flag and time, and a list of
 * per-line SyncStatusDetail entries. It has no logic, and the detail list starts empty so it can
 * be iterated without a null check.
 */
package kd.fi.cas.business.ebservice.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 银企返回的付款单据状态
 */
public class SyncStatusInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 状态码
     */
    private EBResultStatusCode statusCode;

    /**
     * 错误信息
     */
    private String errMsg;

    /**
     * 付款单据ID
     */
    private Long payBillId;

    /**
     * 银行付款单据ID
     */
    private Long bankBillId;

    /**
     * 来源类型
     */
    private String sourceType;

    /**
     * 银行交易状态
     */
    private String bankPayStatus;

    /**
     * 是否被驳回
     */
    private boolean bitBack;

    /**
     * 驳回意见
     */
    private String bitbackopinion;

    /**
     * 是否提交银企
     */
    private String commitBe;

    /**
     * 提交银企时间
     */
    private Date commitBeTime;

    /**
     * 明细状态
     */
    private List<SyncStatusDetail> detailList = new ArrayList<>(4);

    /**
     * Null until set, because this field has no default, unlike the detail list.
     */
    public EBResultStatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(EBResultStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public Long getPayBillId() {
        return payBillId;
    }

    public void setPayBillId(Long payBillId) {
        this.payBillId = payBillId;
    }

    public Long getBankBillId() {
        return bankBillId;
    }

    public void setBankBillId(Long bankBillId) {
        this.bankBillId = bankBillId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getBankPayStatus() {
        return bankPayStatus;
    }

    public void setBankPayStatus(String bankPayStatus) {
        this.bankPayStatus = bankPayStatus;
    }

    /**
     * Primitive flag, so it reads false when the sender never set it.
     */
    public boolean isBitBack() {
        return bitBack;
    }

    public void setBitBack(boolean bitBack) {
        this.bitBack = bitBack;
    }

    public String getBitbackopinion() {
        return bitbackopinion;
    }

    public void setBitbackopinion(String bitbackopinion) {
        this.bitbackopinion = bitbackopinion;
    }

    /**
     * The submission flag is a String here, not a boolean, so callers must compare its text rather
     * than test it as true or false.
     */
    public String getCommitBe() {
        return commitBe;
    }

    public void setCommitBe(String commitBe) {
        this.commitBe = commitBe;
    }

    public Date getCommitBeTime() {
        return commitBeTime;
    }

    public void setCommitBeTime(Date commitBeTime) {
        this.commitBeTime = commitBeTime;
    }

    /**
     * Returns the held list itself; entries added through the returned list belong to this
     * instance.
     */
    public List<SyncStatusDetail> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<SyncStatusDetail> detailList) {
        this.detailList = detailList;
    }
}
