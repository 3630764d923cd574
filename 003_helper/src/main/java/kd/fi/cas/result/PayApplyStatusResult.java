/*
 * Holds the header status worked out for a payment application: its pay status and the
 * returned-bill, partial-schedule and partial-payment flags.
 */
package kd.fi.cas.result;

import kd.fi.cas.enums.PayApplyPayStatusEnum;

/**
 * 付款申请单表头状态：付款状态及退票、部分排程、部分付款标识
 */
public class PayApplyStatusResult {

    /**
     * 付款状态
     */
    private PayApplyPayStatusEnum payStatus;

    /**
     * 是否存在退票
     */
    private boolean backBillFlag;

    /**
     * 是否部分排程
     */
    private boolean partPaySchFlag;

    /**
     * 是否部分付款
     */
    private boolean partPayFlag;

    /**
     * The status is null until set, while all three flags default to false.
     */
    public PayApplyPayStatusEnum getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(PayApplyPayStatusEnum payStatus) {
        this.payStatus = payStatus;
    }

    /**
     * The boolean flags use getX accessors, not isX.
     */
    public boolean getBackBillFlag() {
        return backBillFlag;
    }

    public void setBackBillFlag(boolean backBillFlag) {
        this.backBillFlag = backBillFlag;
    }

    public boolean getPartPaySchFlag() {
        return partPaySchFlag;
    }

    public void setPartPaySchFlag(boolean partPaySchFlag) {
        this.partPaySchFlag = partPaySchFlag;
    }

    public boolean getPartPayFlag() {
        return partPayFlag;
    }

    public void setPartPayFlag(boolean partPayFlag) {
        this.partPayFlag = partPayFlag;
    }
}
