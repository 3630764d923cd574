/*
 * Mutable carrier for one automatic bank reconciliation run. It holds the organization, bank
 * account and currency, a start and end date, the check date and type, the reconciliation scheme
 * record and a batch size. Every field starts null except onceCount, which starts at 0. Setters
 * store values without any checks.
 */
package kd.fi.cas.business.pojo;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 银企对账自动对账信息：对账账户、币别、日期范围及对账方案
 */
public class BankVCCheckInfo {

    /**
     * 组织ID
     */
    private Long orgId;

    /**
     * 银行账户ID
     */
    private Long accountBankId;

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
     * 对账日期
     */
    private Date checkDate;

    /**
     * 对账方式
     */
    private String checkType;

    /**
     * 对账方案
     */
    private DynamicObject checkScheme;

    /**
     * 每次对账的数据量，0 表示取默认值
     */
    private int onceCount;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getAccountBankId() {
        return accountBankId;
    }

    public void setAccountBankId(Long accountBankId) {
        this.accountBankId = accountBankId;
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

    public Date getCheckDate() {
        return checkDate;
    }

    public void setCheckDate(Date checkDate) {
        this.checkDate = checkDate;
    }

    public String getCheckType() {
        return checkType;
    }

    public void setCheckType(String checkType) {
        this.checkType = checkType;
    }

    /**
     * The scheme record is returned as stored, so changes made through it affect this object's
     * value.
     */
    public DynamicObject getCheckScheme() {
        return checkScheme;
    }

    public void setCheckScheme(DynamicObject checkScheme) {
        this.checkScheme = checkScheme;
    }

    /**
     * An unset count also reads as 0, which the field comment treats as taking the default.
     */
    public int getOnceCount() {
        return onceCount;
    }

    public void setOnceCount(int onceCount) {
        this.onceCount = onceCount;
    }
}
