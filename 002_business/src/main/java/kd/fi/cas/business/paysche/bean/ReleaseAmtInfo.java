/*
 * Serializable request to release an amount from payment bills: the batch id, the schedule id, the
 * payment bill and entry id lists, the amount and the reason. The amount starts at zero and both
 * lists start empty. The getters return the lists themselves, so adding through them changes this
 * object.
 */
package kd.fi.cas.business.paysche.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 付款单释放金额信息
 */
public class ReleaseAmtInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized release requests readable across rebuilds of this
     * class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 付款批次号
     */
    private String batchPayId;

    /**
     * 付款排程单ID
     */
    private Long payScheId;

    /**
     * 付款单ID
     */
    private List<Long> payBillIdList = new ArrayList<>(4);

    /**
     * 付款单分录ID
     */
    private List<Long> payEntryIdList = new ArrayList<>(4);

    /**
     * 释放金额
     */
    private BigDecimal releaseAmt = BigDecimal.ZERO;

    /**
     * 退回原因
     */
    private String backReason;

    public String getBatchPayId() {
        return batchPayId;
    }

    public void setBatchPayId(String batchPayId) {
        this.batchPayId = batchPayId;
    }

    public Long getPayScheId() {
        return payScheId;
    }

    public void setPayScheId(Long payScheId) {
        this.payScheId = payScheId;
    }

    public List<Long> getPayBillIdList() {
        return payBillIdList;
    }

    public void setPayBillIdList(List<Long> payBillIdList) {
        this.payBillIdList = payBillIdList;
    }

    public List<Long> getPayEntryIdList() {
        return payEntryIdList;
    }

    public void setPayEntryIdList(List<Long> payEntryIdList) {
        this.payEntryIdList = payEntryIdList;
    }

    public BigDecimal getReleaseAmt() {
        return releaseAmt;
    }

    /**
     * Passing null replaces the zero default.
     */
    public void setReleaseAmt(BigDecimal releaseAmt) {
        this.releaseAmt = releaseAmt;
    }

    public String getBackReason() {
        return backReason;
    }

    public void setBackReason(String backReason) {
        this.backReason = backReason;
    }
}
