/*
 * Serializable holder for a refund request against payment bills: the payment bill ids and entry
 * ids, the refund amount and the reason. The lists start empty and the amount starts at zero, so a
 * new instance returns no null for those fields unless a setter is passed null. The getters return
 * the lists themselves, so adding through them changes this object.
 */
package kd.fi.cas.business.paysche.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 付款单退款信息
 */
public class ChargeBackInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable across rebuilds as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 付款单ID
     */
    private List<Long> payIdList = new ArrayList<>(4);

    /**
     * 付款单分录ID
     */
    private List<Long> payEntryIdList = new ArrayList<>(4);

    /**
     * 退款金额
     */
    private BigDecimal applyAmt = BigDecimal.ZERO;

    /**
     * 退回原因
     */
    private String backReason;

    public List<Long> getPayIdList() {
        return payIdList;
    }

    public void setPayIdList(List<Long> payIdList) {
        this.payIdList = payIdList;
    }

    public List<Long> getPayEntryIdList() {
        return payEntryIdList;
    }

    public void setPayEntryIdList(List<Long> payEntryIdList) {
        this.payEntryIdList = payEntryIdList;
    }

    public BigDecimal getApplyAmt() {
        return applyAmt;
    }

    public void setApplyAmt(BigDecimal applyAmt) {
        this.applyAmt = applyAmt;
    }

    public String getBackReason() {
        return backReason;
    }

    public void setBackReason(String backReason) {
        this.backReason = backReason;
    }
}
