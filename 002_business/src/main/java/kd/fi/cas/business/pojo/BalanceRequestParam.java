/*
 * Immutable holder of the organization, account and currency ids for a balance query; the
 * constructor sets all three once, any of them may be null, and a fixed serialVersionUID keeps the
 * serialized form stable.
 */
package kd.fi.cas.business.pojo;

import java.io.Serializable;

/**
 * 余额查询参数：组织、账户、币别
 */
public class BalanceRequestParam implements Serializable {

    private static final long serialVersionUID = 1L;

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

    public BalanceRequestParam(Long orgId, Long accountId, Long currencyId) {
        this.orgId = orgId;
        this.accountId = accountId;
        this.currencyId = currencyId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }
}
