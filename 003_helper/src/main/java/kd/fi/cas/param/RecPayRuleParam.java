/*
 * Holds the input and output of matching a payer by counterparty name and bank number: the org,
 * business type and match flag go in, and the payer type and payer id come back.
 */
package kd.fi.cas.param;

/**
 * 收付款规则匹配参数：按对方户名、对方账号匹配付款人
 */
public class RecPayRuleParam {

    /**
     * 组织ID
     */
    private Long org;

    /**
     * 对方户名
     */
    private String name;

    /**
     * 对方银行账号
     */
    private String oppBankNumber;

    /**
     * 业务类型：rec 收款，pay 付款
     */
    private String businessType;

    /**
     * 是否按业务规则匹配
     */
    private boolean isMatch;

    /**
     * 业务规则的保存通知标签
     */
    private String saveNotifiTAG;

    /**
     * 付款人类型
     */
    private String payerType;

    /**
     * 付款人ID
     */
    private Object payer;

    /**
     * The org is a boxed Long and is null until set.
     */
    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOppBankNumber() {
        return oppBankNumber;
    }

    public void setOppBankNumber(String oppBankNumber) {
        this.oppBankNumber = oppBankNumber;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    /**
     * The accessors are named getIsMatch and setIsMatch, not isMatch, so property binding uses the
     * name "isMatch".
     */
    public boolean getIsMatch() {
        return isMatch;
    }

    public void setIsMatch(boolean isMatch) {
        this.isMatch = isMatch;
    }

    public String getSaveNotifiTAG() {
        return saveNotifiTAG;
    }

    public void setSaveNotifiTAG(String saveNotifiTAG) {
        this.saveNotifiTAG = saveNotifiTAG;
    }

    public String getPayerType() {
        return payerType;
    }

    public void setPayerType(String payerType) {
        this.payerType = payerType;
    }

    /**
     * The payer is an untyped Object, so callers must know what kind of id was stored.
     */
    public Object getPayer() {
        return payer;
    }

    public void setPayer(Object payer) {
        this.payer = payer;
    }
}
