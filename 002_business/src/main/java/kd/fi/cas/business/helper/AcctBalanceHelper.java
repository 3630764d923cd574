/*
 * Returns one organization's bank journal balance for an account and currency up to a date, taking
 * it from the balance model or from the cashier initial data.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.service.BalanceCountService;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.PeriodHelper;

/**
 * 账户余额工具类
 */
public class AcctBalanceHelper {

    private AcctBalanceHelper() {
    }

    /**
     * 查询组织下银行账户某币别截至指定日期的银行日记账余额
     * 开启余额模型时取余额模型的余额，否则按出纳初始化期初加日记账发生额计算
     *
     * @param orgId      组织
     * @param accountId  银行账户
     * @param currencyId 币别
     * @param date       截止日期
     * @return 日记账余额
     */
    public static BigDecimal getAccountBankCurrBalance(long orgId, long accountId, long currencyId, Date date) {
        BalanceCountService balanceCountService = new BalanceCountService();
        // The config switch picks the source. With the model off, the organization's cashier init
        // info is loaded and passed to the journal balance calculation.
        if (ExtendConfigHelper.useBalanceModel()) {
            return balanceCountService.getBizDateBalance(orgId, accountId, currencyId, date);
        }
        DynamicObject initObj = PeriodHelper.getCasInitInfo(orgId);
        return balanceCountService.getJournalBalance(initObj, orgId, accountId, currencyId, date);
    }
}
