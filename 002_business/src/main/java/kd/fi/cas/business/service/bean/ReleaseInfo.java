/*
 * Release information for one payment bill entry in pay scheduling. The constructor fixes the
 * returned flag, the released amount and the operation type. The return reason is the only mutable
 * field and stays null until setBackReason is called.
 */
package kd.fi.cas.business.service.bean;

import java.math.BigDecimal;

/**
 * 付款单分录的排程释放信息
 */
public class ReleaseInfo {

    /**
     * 是否排程退回
     */
    private String isPayScheBack;

    /**
     * 释放金额
     */
    private BigDecimal releaseAmount;

    /**
     * 排程操作类型
     */
    private String payScheOPType;

    /**
     * 退回原因
     */
    private String backReason;

    public ReleaseInfo(String isPayScheBack, BigDecimal releaseAmount, String payScheOPType) {
        this.isPayScheBack = isPayScheBack;
        this.releaseAmount = releaseAmount;
        this.payScheOPType = payScheOPType;
    }

    public String getIsPayScheBack() {
        return isPayScheBack;
    }

    public BigDecimal getReleaseAmount() {
        return releaseAmount;
    }

    public String getPayScheOPType() {
        return payScheOPType;
    }

    public String getBackReason() {
        return backReason;
    }

    public void setBackReason(String backReason) {
        this.backReason = backReason;
    }
}
