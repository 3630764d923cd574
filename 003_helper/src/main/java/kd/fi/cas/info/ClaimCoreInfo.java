/*
 * Carries the write-back data for one claim on a core bill line: bill and entry ids, the claim
 * dimension, a control flag, and the claimed and difference amounts. It is a plain bean with no
 * logic.
 */
package kd.fi.cas.info;

import java.math.BigDecimal;

/**
 * 认领核心单据回写信息：核心单据及分录、认领维度、认领金额及差异金额
 */
public class ClaimCoreInfo {

    /**
     * 核心单据ID
     */
    private Long coreBillId;

    /**
     * 核心单据分录ID
     */
    private Long coreBillEntryId;

    /**
     * 认领维度
     */
    private String claimDimension;

    /**
     * 是否认领控制
     */
    private boolean claimComrol;

    /**
     * 认领金额
     */
    private BigDecimal recAmt = BigDecimal.ZERO;

    /**
     * 认领差异金额
     */
    private BigDecimal recDiffAmt = BigDecimal.ZERO;

    /**
     * Both ids are boxed Long and stay null until set, so callers must check them before unboxing.
     */
    public Long getCoreBillId() {
        return coreBillId;
    }

    public void setCoreBillId(Long coreBillId) {
        this.coreBillId = coreBillId;
    }

    public Long getCoreBillEntryId() {
        return coreBillEntryId;
    }

    public void setCoreBillEntryId(Long coreBillEntryId) {
        this.coreBillEntryId = coreBillEntryId;
    }

    public String getClaimDimension() {
        return claimDimension;
    }

    public void setClaimDimension(String claimDimension) {
        this.claimDimension = claimDimension;
    }

    public boolean isClaimComrol() {
        return claimComrol;
    }

    public void setClaimComrol(boolean claimComrol) {
        this.claimComrol = claimComrol;
    }

    /**
     * Claimed and difference amounts start at zero, so they are only null if a setter passes null.
     */
    public BigDecimal getRecAmt() {
        return recAmt;
    }

    public void setRecAmt(BigDecimal recAmt) {
        this.recAmt = recAmt;
    }

    public BigDecimal getRecDiffAmt() {
        return recDiffAmt;
    }

    public void setRecDiffAmt(BigDecimal recDiffAmt) {
        this.recDiffAmt = recDiffAmt;
    }
}
