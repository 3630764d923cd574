/*
 * Serializable detail line for one draft in an amount-based lock: the draft id, its trade log id,
 * the amount dealt, and the trade type, trade status and operate type. Instances are collected in
 * DraftLockInfo.lockSubInfoList. dealAmount starts at zero, and every other field starts null
 * until set.
 */
package kd.fi.cas.business.paysche.bean;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 票据金额锁定明细：单张票据的处理金额及交易日志
 */
public class DraftAmountLockSubInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized detail lines readable across rebuilds of this
     * class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 票据ID
     */
    private Long billId;

    /**
     * 票据交易日志ID
     */
    private Long billLogId;

    /**
     * 处理金额
     */
    private BigDecimal dealAmount = BigDecimal.ZERO;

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

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getBillLogId() {
        return billLogId;
    }

    public void setBillLogId(Long billLogId) {
        this.billLogId = billLogId;
    }

    public BigDecimal getDealAmount() {
        return dealAmount;
    }

    /**
     * Passing null here replaces the zero default, so callers that add amounts must not assume the
     * field is non-null.
     */
    public void setDealAmount(BigDecimal dealAmount) {
        this.dealAmount = dealAmount;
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
}
