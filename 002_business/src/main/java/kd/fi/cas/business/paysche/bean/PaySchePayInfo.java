/*
 * Serializable description of one schedule's payment, read by PushPayBillExecutorFactory and
 * SchePushPayBillExecutor. batchPayId decides which infos share an executor. statusConvert, on an
 * info that is alone in its batch, makes the executor convert the first bill in payIdList.
 * Otherwise sourceBillType and sourceBillId locate the bill to push from, and scheAmt is the
 * amount spread over the new entries. All amounts default to zero and all flags to false.
 */
package kd.fi.cas.business.paysche.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 待排程付款信息：排程单、源单、付款单及金额
 */
public class PaySchePayInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized payment infos readable across rebuilds of this
     * class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 付款排程单ID
     */
    private Long scheId;

    /**
     * 付款批次号
     */
    private String batchPayId;

    /**
     * 源业务单据类型
     */
    private String sourceBillType;

    /**
     * 源业务单据ID
     */
    private Long sourceBillId;

    /**
     * 付款单ID
     */
    private List<Long> payIdList = new ArrayList<>(4);

    /**
     * 付款单分录ID
     */
    private List<Long> payEntryIdList = new ArrayList<>(4);

    /**
     * 申请金额
     */
    private BigDecimal applyAmt = BigDecimal.ZERO;

    /**
     * 排程金额
     */
    private BigDecimal scheAmt = BigDecimal.ZERO;

    /**
     * 剩余待排程金额
     */
    private BigDecimal scheBalance = BigDecimal.ZERO;

    /**
     * 票据金额
     */
    private BigDecimal draftBillAmt = BigDecimal.ZERO;

    /**
     * 是否合并排程
     */
    private boolean mergeFlag;

    /**
     * 是否混合推送
     */
    private boolean mixedPush;

    /**
     * 付款单状态是否可直接转换
     */
    private boolean statusConvert;

    public Long getScheId() {
        return scheId;
    }

    public void setScheId(Long scheId) {
        this.scheId = scheId;
    }

    /**
     * A null batch id makes the factory batch this info under "sche:" plus its schedule id.
     */
    public String getBatchPayId() {
        return batchPayId;
    }

    public void setBatchPayId(String batchPayId) {
        this.batchPayId = batchPayId;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    /**
     * On the conversion path only the first id is read, so the list must hold at least one id when
     * statusConvert is set.
     */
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

    /**
     * If scheAmt is larger than the source bill's entries can take, the push throws and reports
     * the excess.
     */
    public BigDecimal getScheAmt() {
        return scheAmt;
    }

    public void setScheAmt(BigDecimal scheAmt) {
        this.scheAmt = scheAmt;
    }

    public BigDecimal getScheBalance() {
        return scheBalance;
    }

    public void setScheBalance(BigDecimal scheBalance) {
        this.scheBalance = scheBalance;
    }

    public BigDecimal getDraftBillAmt() {
        return draftBillAmt;
    }

    public void setDraftBillAmt(BigDecimal draftBillAmt) {
        this.draftBillAmt = draftBillAmt;
    }

    public boolean isMergeFlag() {
        return mergeFlag;
    }

    public void setMergeFlag(boolean mergeFlag) {
        this.mergeFlag = mergeFlag;
    }

    public boolean isMixedPush() {
        return mixedPush;
    }

    public void setMixedPush(boolean mixedPush) {
        this.mixedPush = mixedPush;
    }

    /**
     * This flag only takes effect when the info is alone in its batch; in a larger batch the bill
     * is pushed from its source instead.
     */
    public boolean isStatusConvert() {
        return statusConvert;
    }

    public void setStatusConvert(boolean statusConvert) {
        this.statusConvert = statusConvert;
    }
}
