/*
 * Mutable parameter bag for calculating statement balances of accounts that have no balance data.
 * It holds the statement balance, reconciliation initialization and cashier initialization records
 * as arrays, a set of account ids to remove, the account being processed and a map of accounts
 * already computed. It also holds statement balances keyed by an account-currency string, and an
 * end date. Getters and setters do no checks, and arrays and collections are stored and returned
 * as given, so a change made through one holder is visible to every other holder of the same
 * object.
 */
package kd.fi.cas.business.pojo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 计算无余额数据账户的对账单余额时的参数
 */
public class CalcuteBalancerRequestParam {

    /**
     * 对账单余额
     */
    private DynamicObject[] statemBals;

    /**
     * 银企对账初始化
     */
    private DynamicObject[] recInitObject;

    /**
     * 需移除的账户ID
     */
    private Set<Long> removeAccountIds;

    /**
     * 银行账户ID
     */
    private Long account;

    /**
     * 已计算的账户
     */
    private Map<Long, DynamicObject> recDecAccounts;

    /**
     * 出纳初始化
     */
    private DynamicObject[] inits;

    /**
     * 账户-币别的对账单余额
     */
    private Map<String, BigDecimal> statmMap;

    /**
     * 截止日期
     */
    private Date endDate;

    public DynamicObject[] getStatemBals() {
        return statemBals;
    }

    public void setStatemBals(DynamicObject[] statemBals) {
        this.statemBals = statemBals;
    }

    public DynamicObject[] getRecInitObject() {
        return recInitObject;
    }

    public void setRecInitObject(DynamicObject[] recInitObject) {
        this.recInitObject = recInitObject;
    }

    public Set<Long> getRemoveAccountIds() {
        return removeAccountIds;
    }

    public void setRemoveAccountIds(Set<Long> removeAccountIds) {
        this.removeAccountIds = removeAccountIds;
    }

    public Long getAccount() {
        return account;
    }

    public void setAccount(Long account) {
        this.account = account;
    }

    public Map<Long, DynamicObject> getRecDecAccounts() {
        return recDecAccounts;
    }

    public void setRecDecAccounts(Map<Long, DynamicObject> recDecAccounts) {
        this.recDecAccounts = recDecAccounts;
    }

    public DynamicObject[] getInits() {
        return inits;
    }

    public void setInits(DynamicObject[] inits) {
        this.inits = inits;
    }

    /**
     * Keys are strings that combine account and currency; this class does not fix their format.
     */
    public Map<String, BigDecimal> getStatmMap() {
        return statmMap;
    }

    public void setStatmMap(Map<String, BigDecimal> statmMap) {
        this.statmMap = statmMap;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
