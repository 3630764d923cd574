/*
 * Plain result bean for one organization, account and currency over a date range, holding the
 * balance as a single BigDecimal rather than a Balance object. The ids, dates and type start as
 * null, while the balance starts at zero.
 */
package kd.fi.cas.business.balancemodel.calculate.dto;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 月余额查询结果：组织-账户-币别在日期范围末的余额
 */
public class ResponseMonthBalances {

    /**
     * 组织ID
     */
    private Long orgId;

    /**
     * 账户ID
     */
    private Long accountId;

    /**
     * 币别ID
     */
    private Long currencyId;

    /**
     * 开始日期
     */
    private Date startDate;

    /**
     * 结束日期
     */
    private Date endDate;

    /**
     * 余额类型
     */
    private String type;

    /**
     * 余额
     */
    private BigDecimal balance = BigDecimal.ZERO;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns zero when no balance was ever set, but after setBalance(null) it returns null.
     */
    public BigDecimal getBalance() {
        return balance;
    }

    /**
     * No scale or rounding is applied, so a value set as 10.50 is returned as 10.50.
     */
    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }
}
