/*
 * A mutable holder for one bill line used by the balance-model log: bill id and number,
 * organisation, account, currency, debit and credit amounts, book date, period, and flags for cash
 * accounts and database origin.
 */
package kd.fi.cas.business.balancemodel.log.bean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * The primitive ids default to 0 when unset, while period is a boxed Long and stays null until it
 * is set.
 */
public class BillDataInfo {

    /**
     * 单据ID
     */
    private long billid;

    /**
     * 单据编号
     */
    private String billNo;

    /**
     * 组织ID
     */
    private long orgid;

    /**
     * 银行账户/现金账户ID
     */
    private long acctid;

    /**
     * 币种ID
     */
    private long currencyid;

    /**
     * 借方金额
     */
    private BigDecimal debitamount = BigDecimal.ZERO;

    /**
     * 贷方金额
     */
    private BigDecimal creditamount = BigDecimal.ZERO;

    /**
     * 记账日期
     */
    private Date bookdate;

    /**
     * 账期ID
     */
    private Long period;

    /**
     * 是否来自数据库
     */
    private boolean isFromDatabase;

    /**
     * 是否为现金账户
     */
    private boolean isCashAcct;

    /**
     * True marks the account id as a cash account; false marks it as a bank account.
     */
    public boolean isCashAcct() {
        return isCashAcct;
    }

    public void setCashAcct(boolean isCashAcct) {
        this.isCashAcct = isCashAcct;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    /**
     * May return null when no period was assigned, so callers must not unbox it blindly.
     */
    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    /**
     * The flag is only stored here; nothing in this class reads it.
     */
    public boolean isFromDatabase() {
        return isFromDatabase;
    }

    public void setFromDatabase(boolean isFromDatabase) {
        this.isFromDatabase = isFromDatabase;
    }

    public long getBillid() {
        return billid;
    }

    public void setBillid(long billid) {
        this.billid = billid;
    }

    public long getOrgid() {
        return orgid;
    }

    public void setOrgid(long orgid) {
        this.orgid = orgid;
    }

    public long getAcctid() {
        return acctid;
    }

    public void setAcctid(long acctid) {
        this.acctid = acctid;
    }

    public long getCurrencyid() {
        return currencyid;
    }

    public void setCurrencyid(long currencyid) {
        this.currencyid = currencyid;
    }

    /**
     * Starts as BigDecimal.ZERO, so an unset amount adds nothing to sums.
     */
    public BigDecimal getDebitamount() {
        return debitamount;
    }

    /**
     * Stores the value as given, including null, which replaces the zero default.
     */
    public void setDebitamount(BigDecimal debitamount) {
        this.debitamount = debitamount;
    }

    public BigDecimal getCreditamount() {
        return creditamount;
    }

    public void setCreditamount(BigDecimal creditamount) {
        this.creditamount = creditamount;
    }

    public Date getBookdate() {
        return bookdate;
    }

    public void setBookdate(Date bookdate) {
        this.bookdate = bookdate;
    }
}
