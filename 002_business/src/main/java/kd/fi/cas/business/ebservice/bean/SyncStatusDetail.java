/*
 * Holds the bank-enterprise status for one payment detail line: the pay bill entry it belongs to,
 * the line's transaction status, the bank serial number used for reconciliation, the status
 * message, and the issued exchange rate and amount.
 */
package kd.fi.cas.business.ebservice.bean;

import java.io.Serializable;

/**
 * 银企返回的付款明细状态
 */
public class SyncStatusDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 付款单据分录ID
     */
    private Long payBillEntryId;

    /**
     * 明细交易状态
     */
    private String bankEntryPayStatus;

    /**
     * 银行交易流水号（对账标识码）
     */
    private String bankDetailSeqId;

    /**
     * 银企返回的状态信息
     */
    private String ebStatusMsg;

    /**
     * 发放汇率
     */
    private String exchangeRate;

    /**
     * 发放金额
     */
    private String actualAmount;

    /**
     * Identifies which entry of the pay bill this status applies to, and so is the key for
     * matching the detail back to its line.
     */
    public Long getPayBillEntryId() {
        return payBillEntryId;
    }

    public void setPayBillEntryId(Long payBillEntryId) {
        this.payBillEntryId = payBillEntryId;
    }

    public String getBankEntryPayStatus() {
        return bankEntryPayStatus;
    }

    public void setBankEntryPayStatus(String bankEntryPayStatus) {
        this.bankEntryPayStatus = bankEntryPayStatus;
    }

    public String getBankDetailSeqId() {
        return bankDetailSeqId;
    }

    public void setBankDetailSeqId(String bankDetailSeqId) {
        this.bankDetailSeqId = bankDetailSeqId;
    }

    public String getEbStatusMsg() {
        return ebStatusMsg;
    }

    public void setEbStatusMsg(String ebStatusMsg) {
        this.ebStatusMsg = ebStatusMsg;
    }

    /**
     * Exchange rate and amount are kept as strings exactly as received, so they must be parsed,
     * for example with new BigDecimal, before any arithmetic.
     */
    public String getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(String exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public String getActualAmount() {
        return actualAmount;
    }

    public void setActualAmount(String actualAmount) {
        this.actualAmount = actualAmount;
    }
}
