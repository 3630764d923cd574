/*
 * Holds one debit total and one credit total for an org, account and currency taken from a cash or
 * bank journal. It is a plain bean with no calculation; the source field says which journal the
 * totals came from.
 */
package kd.fi.cas.info;

import java.math.BigDecimal;

/**
 * 账户发生额：某组织、账户、币别在一个期间内的借贷方合计（现金或银行日记账）
 */
public class AccountAmount {

    /**
     * 来源日记账标识：cas_cashjournal / cas_bankjournal
     */
    private String source;

    /**
     * 组织ID
     */
    private long org;

    /**
     * 现金账户或银行账户ID
     */
    private long account;

    /**
     * 币别ID
     */
    private long currency;

    /**
     * 借方金额
     */
    private BigDecimal debitAmount = BigDecimal.ZERO;

    /**
     * 贷方金额
     */
    private BigDecimal creditAmount = BigDecimal.ZERO;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public long getOrg() {
        return org;
    }

    public void setOrg(long org) {
        this.org = org;
    }

    public long getAccount() {
        return account;
    }

    public void setAccount(long account) {
        this.account = account;
    }

    public long getCurrency() {
        return currency;
    }

    public void setCurrency(long currency) {
        this.currency = currency;
    }

    /**
     * Both amounts start at zero rather than null, so they can be added to before any setter runs.
     */
    public BigDecimal getDebitAmount() {
        return debitAmount;
    }

    /**
     * A null passed here replaces the zero default, and later additions on it would then fail.
     */
    public void setDebitAmount(BigDecimal debitAmount) {
        this.debitAmount = debitAmount;
    }

    public BigDecimal getCreditAmount() {
        return creditAmount;
    }

    public void setCreditAmount(BigDecimal creditAmount) {
        this.creditAmount = creditAmount;
    }
}
