/*
 * Serializable carrier for the filters and flags of a balance calculation or query. It holds
 * single and set forms of the organization and currency ids, account ids, a date range, the
 * balance type code and reset options. It is a plain bean with no validation, so callers choose
 * which of the single or set fields to fill and how a null is read.
 */
package kd.fi.cas.business.balancemodel.calculate.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 余额计算/查询参数
 */
public class RequestBalanceParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 组织ID
     */
    private Long orgId;

    /**
     * 组织ID集合
     */
    private Set<Long> orgIds;

    /**
     * 账户ID集合
     */
    private Set<Long> accountIds;

    /**
     * 币别ID
     */
    private Long currencyId;

    /**
     * 币别ID集合
     */
    private Set<Long> currencyIds;

    /**
     * 开始日期
     */
    private Date startDate;

    /**
     * 结束日期
     */
    private Date endDate;

    /**
     * 余额类型：1 现金，2 日记账，3 对账单
     */
    private String type;

    /**
     * 是否重算
     */
    private boolean reset;

    /**
     * 是否从开始日期起重算当前
     */
    private boolean recomputeCurrent;

    /**
     * 重置后的对账单初始化信息
     */
    private Map<Long, DynamicObject> startInitState;

    /**
     * 重置的日记账
     */
    private Map<String, Boolean> resetJournals;

    public Long getOrgId() {
        return orgId;
    }

    /**
     * orgId and orgIds can both be set at once, and nothing here keeps them consistent.
     */
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Set<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(Set<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    /**
     * Like the organization fields, currencyId and currencyIds are independent of each other.
     */
    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Set<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(Set<Long> currencyIds) {
        this.currencyIds = currencyIds;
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

    /**
     * Any string is accepted; nothing here checks it against the documented type codes.
     */
    public void setType(String type) {
        this.type = type;
    }

    public boolean isReset() {
        return reset;
    }

    public void setReset(boolean reset) {
        this.reset = reset;
    }

    /**
     * Returns false until it is set, because primitive boolean fields default to false; reset
     * works the same way.
     */
    public boolean getRecomputeCurrent() {
        return recomputeCurrent;
    }

    public void setRecomputeCurrent(boolean recomputeCurrent) {
        this.recomputeCurrent = recomputeCurrent;
    }

    /**
     * The stored map itself is returned, not a copy, so changes a caller makes to it are seen by
     * every holder of this parameter.
     */
    public Map<Long, DynamicObject> getStartInitState() {
        return startInitState;
    }

    public void setStartInitState(Map<Long, DynamicObject> startInitState) {
        this.startInitState = startInitState;
    }

    public Map<String, Boolean> getResetJournals() {
        return resetJournals;
    }

    public void setResetJournals(Map<String, Boolean> resetJournals) {
        this.resetJournals = resetJournals;
    }
}
