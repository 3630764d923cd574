/*
 * Carries one balance row for an org, account and currency over a date range, together with its
 * opening and closing amounts, period totals, flags and the log ids behind it. Equality and
 * hashing rest only on the start and end dates, so the date pair acts as the lookup key when
 * Balance objects sit in lists. Both dates must be non-null before equals or hashCode is called,
 * or getTime throws NullPointerException.
 */
package kd.fi.cas.business.balancemodel.calculate.dto;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

/**
 * @Description 期初余额dto
 */
public class Balance {
    private Long id;
    //资金账户余额表名
    private String balanceTableName;
    //组织Id
    private Long orgId;
    //组织名称
    private String orgName;
    //账号Id
    private Long accountId;
    //币别Id
    private Long currencyId;
    //币别名称
    private String currencyName;
    //月初余额
    private BigDecimal monthStart;
    //月末余额
    private BigDecimal monthBalance;
    //月初日期-结束日期
    private Date endDate;
    //月初日期-开始日期
    private Date startDate;
    //年
    private Integer year;
    //月
    private Integer month;
    //余额分组，相同的分为一组
    private String balanceKey;
    //本期支出金额
    private BigDecimal payAmount;
    //本期收入金额
    private BigDecimal revenueAmount;
    //本期笔数
    private Integer stroke;
    //是否重设
    private Boolean isReset;
    //是否修改余额状态
    private boolean isState;
    //余额变动表开始日期
    private Date startState;
    //是否为现金账户
    private boolean isCash;
    //余额日志Id集合
    private Set<Long> balanceLogIds;
    //初始化和反初始化余额日志
    private Set<Long> initLogIds;
    /**
     * The start date is half of the equality key. BalanceData.getBalance and
     * ResponseBalance.getBalance search with a probe whose start and end dates are both set to the
     * same date.
     */
    public Date getStartDate() {
        return startDate;
    }
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
    public String getBalanceKey() {
        return balanceKey;
    }
    public void setBalanceKey(String balanceKey) {
        this.balanceKey = balanceKey;
    }
    public BigDecimal getMonthStart() {
        return monthStart;
    }
    public void setMonthStart(BigDecimal monthStart) {
        this.monthStart = monthStart;
    }
    public BigDecimal getMonthBalance() {
        return monthBalance;
    }
    public void setMonthBalance(BigDecimal monthBalance) {
        this.monthBalance = monthBalance;
    }
    public BigDecimal getPayAmount() {
        return payAmount;
    }
    public void setPayAmount(BigDecimal payAmount) {
        this.payAmount = payAmount;
    }
    public BigDecimal getRevenueAmount() {
        return revenueAmount;
    }
    public void setRevenueAmount(BigDecimal revenueAmount) {
        this.revenueAmount = revenueAmount;
    }
    public Integer getStroke() {
        return stroke;
    }
    public void setStroke(Integer stroke) {
        this.stroke = stroke;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public Integer getMonth() {
        return month;
    }

    public void setMonth(Integer month) {
        this.month = month;
    }

    public String getBalanceTableName() {
        return balanceTableName;
    }

    public void setBalanceTableName(String balanceTableName) {
        this.balanceTableName = balanceTableName;
    }

    /**
     * Returns the same nullable Boolean as getReset. It is null until setReset is called, so
     * unboxing it into a boolean throws NullPointerException.
     */
    public Boolean isReset() {
        return isReset;
    }

    public void setReset(Boolean reset) {
        isReset = reset;
    }

    /**
     * This flag is a primitive boolean, so it reads false until setState is called. The same holds
     * for isCash.
     */
    public boolean isState() {
        return isState;
    }

    public void setState(boolean state) {
        isState = state;
    }

    public Date getStartState() {
        return startState;
    }

    public void setStartState(Date startState) {
        this.startState = startState;
    }

    public boolean isCash() {
        return isCash;
    }

    public void setCash(boolean cash) {
        isCash = cash;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }
    /**
     * Reads the same field as isReset().
     */
    public Boolean getReset() {
        return isReset;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Returns the stored set itself. BalanceData.setBalance adds merged log ids straight into this
     * set.
     */
    public Set<Long> getBalanceLogIds() {
        return balanceLogIds;
    }

    public void setBalanceLogIds(Set<Long> balanceLogIds) {
        this.balanceLogIds = balanceLogIds;
    }

    public Set<Long> getInitLogIds() {
        return initLogIds;
    }

    public void setInitLogIds(Set<Long> initLogIds) {
        this.initLogIds = initLogIds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Balance)) return false;
        Balance balance = (Balance) o;
        // Two balances are equal when their start times match or their end times match. Take a
        // balance that runs from the 1st to the 31st. A probe with start and end both on the 1st
        // matches it through the start date, and a probe on the 31st matches through the end date.
        // A probe on the 15th matches neither.
        return startDate.getTime() == balance.startDate.getTime() ||
                endDate.getTime() == balance.endDate.getTime();
    }

    @Override
    public int hashCode() {
        // The hash mixes both millisecond values. A null start or end date throws here.
        return Objects.hash(startDate.getTime(), endDate.getTime());
    }
}
