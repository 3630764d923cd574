package kd.fi.cas.business.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseMonthBalances;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.pojo.BalanceRequestParam;

/**
 * 余额计算服务
 */
public interface IBalanceCountService {

    /**
     * 按账户查询有权组织的银行日记账余额合计
     */
    BigDecimal getJournalBalanceByAccount(Long accountId, Long currencyId, Date endDate);

    /**
     * 按账户查询有权组织区间内的银行日记账发生额合计
     */
    BigDecimal getJournalBalanceByBalanceModel(Long accountId, Long currencyId, Date startDate, Date endDate);

    /**
     * 查询银行日记账余额
     *
     * @param initObj 出纳初始化
     */
    BigDecimal getJournalBalance(DynamicObject initObj, Long orgId, Long accountId, Long currencyId, Date endDate);

    /**
     * 查询银行对账单余额
     */
    BigDecimal getStatmBalance(Long orgId, Long accountId, Long currencyId, Date endDate);

    /**
     * 查询银行存款日记账期初、银行对账期初
     *
     * @return journal: 日记账期初，statm: 对账单期初
     */
    Map<String, BigDecimal> getInitBalance(Long orgId, Long accountId, Long currencyId);

    /**
     * 批量查询银行日记账余额，key: 组织-账户-币别
     */
    Map<String, BigDecimal> getJournalBalanceBatch(Set<Long> orgIds, List<Long> acctIds, List<Long> currencyIds,
                                                   Date endDate);

    /**
     * 批量查询银行对账单余额，key: 账户-币别
     */
    Map<String, BigDecimal> getStatmBalanceBatch(Set<Long> accounts, Date endDate);

    /**
     * 查询账户区间内的对账单余额
     */
    BigDecimal getStateBalanceByBalanceModel(Long accountId, Long currencyId, Date startDate, Date endDate);

    /**
     * 查询现金日记账余额
     */
    BigDecimal getCashbankBalance(Long orgId, Long accountId, Long currencyId, Date endDate);

    /**
     * 批量查询组织下全部银行账户的日记账余额，key: 组织-账户-币别
     */
    Map<String, BigDecimal> getJournalBalanceBatch(Set<Long> orgIds, Date endDate);

    /**
     * 查询业务日期当天的银行日记账余额（余额模型）
     */
    BigDecimal getBizDateBalance(long orgId, long bankacctId, long currencyId, Date bizDate);

    /**
     * 查询月余额：所属期间期初余额加上期间开始日期至结束日期的发生额（余额模型）
     */
    BigDecimal getMonthBalance(RequestBalanceParameter parameter) throws Exception;

    /**
     * 批量查询月余额（余额模型）
     */
    List<ResponseMonthBalances> getMonthBalances(List<RequestBalanceParameter> requestBalancers) throws Exception;

    /**
     * 按账户、币别查询其使用组织的余额（余额模型）
     */
    List<ResponseMonthBalances> getBalanceByParams(List<BalanceRequestParam> balanceRequestParams,
                                                   BalanceType balanceType, Date startDate, Date endDate);

    /**
     * 按余额类型查询账户、币别的余额合计（余额模型）
     */
    BigDecimal getJournalBalanceByModel(long orgId, long accountId, long currencyId, BalanceType balanceType,
                                        Date startDate, Date endDate);
}
