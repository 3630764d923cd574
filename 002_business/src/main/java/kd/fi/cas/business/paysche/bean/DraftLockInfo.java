/*
 * Serializable request describing the draft handling for one business bill. It holds the source
 * bill and its downstream bill, the trade type, trade status and operate type, and three draft
 * collections: amount-based details, whole drafts to lock and whole drafts to release. Lists of
 * these requests go to PayScheHelper.releaseOrLockDraft, which answers with LockResult objects
 * that carry a sourceBillId of their own. Every collection starts empty.
 */
package kd.fi.cas.business.paysche.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 票据锁定信息：业务单据及其占用、释放的票据
 */
public class DraftLockInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized requests readable across rebuilds of this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 业务单据ID
     */
    private Long sourceBillId;

    /**
     * 业务单据标识
     */
    private String sourceBillType;

    /**
     * 业务单据编号
     */
    private String bizBillNo;

    /**
     * 下游单据ID
     */
    private Long targetBillId;

    /**
     * 下游单据标识
     */
    private String targetBillType;

    /**
     * 交易类型
     */
    private String billTrade;

    /**
     * 交易状态
     */
    private String billTradeStatus;

    /**
     * 操作类型
     */
    private String operateType;

    /**
     * 按金额锁定、变更或释放的票据明细
     */
    private List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>(8);

    /**
     * 整张锁定的票据ID
     */
    private List<Long> lockBillIdList = new ArrayList<>(8);

    /**
     * 整张释放的票据ID
     */
    private List<Long> releaseBillIdList = new ArrayList<>(8);

    /**
     * This id is the key for matching the request to the LockResult that reports on it.
     */
    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public String getBizBillNo() {
        return bizBillNo;
    }

    public void setBizBillNo(String bizBillNo) {
        this.bizBillNo = bizBillNo;
    }

    public Long getTargetBillId() {
        return targetBillId;
    }

    public void setTargetBillId(Long targetBillId) {
        this.targetBillId = targetBillId;
    }

    public String getTargetBillType() {
        return targetBillType;
    }

    public void setTargetBillType(String targetBillType) {
        this.targetBillType = targetBillType;
    }

    public String getBillTrade() {
        return billTrade;
    }

    public void setBillTrade(String billTrade) {
        this.billTrade = billTrade;
    }

    public String getBillTradeStatus() {
        return billTradeStatus;
    }

    public void setBillTradeStatus(String billTradeStatus) {
        this.billTradeStatus = billTradeStatus;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    /**
     * Returns the list object itself, so callers can add details directly to this instance instead
     * of building a list and calling the setter.
     */
    public List<DraftAmountLockSubInfo> getLockSubInfoList() {
        return lockSubInfoList;
    }

    public void setLockSubInfoList(List<DraftAmountLockSubInfo> lockSubInfoList) {
        this.lockSubInfoList = lockSubInfoList;
    }

    public List<Long> getLockBillIdList() {
        return lockBillIdList;
    }

    /**
     * This replaces the list reference, and passing null removes the empty default, so later
     * getLockBillIdList calls return null.
     */
    public void setLockBillIdList(List<Long> lockBillIdList) {
        this.lockBillIdList = lockBillIdList;
    }

    public List<Long> getReleaseBillIdList() {
        return releaseBillIdList;
    }

    /**
     * Like the other list setters, this stores the caller's list, so later changes to that list
     * are seen here.
     */
    public void setReleaseBillIdList(List<Long> releaseBillIdList) {
        this.releaseBillIdList = releaseBillIdList;
    }
}
