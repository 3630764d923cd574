package kd.fi.cas.business.balancemodel.calculate.dao;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceInitOrAnti;
import kd.fi.cas.business.balancemodel.calculate.dto.DateRangeBalance;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;

/**
 * Read side of the balance calculation; the maps returned use the same string-keyed BalanceData
 * shape the calculators take as sources.
 */
public interface ICalculateBalanceDao
{
	/**
	 * 获取原始余额
	 * 
	 * @param orgIds
	 * @param startPeriod
	 * @param endPeriod
	 * @return
	 */
	Map<String, BalanceData> getDataSource(Set<Long> orgIds, String startPeriod, String endPeriod);
	

	/**
	 * 获取原始余额
	 * 
	 * @param orgIds
	 * @param accountIds
	 * @param currencyIds
	 * @param startPeriod
	 * @param endPeriod
	 * @return
	 */
	Map<String, BalanceData> getDataSource(Set<Long> orgIds, Set<Long> accountIds, Set<Long> currencyIds,
			String startPeriod, String endPeriod, Date startDate, Date endDate);

	
	/**
	 * 按日生成余额，过滤日志查询
	 * 
	 * @param parameter
	 * @param startPeriod
	 * @param endPeriod
	 * @return
	 */
	Map<String, BalanceData> balanceData4Daily(RequestBalanceParameter parameter, String startPeriod, String endPeriod);


	/**
	 * 获取余额数据
	 * @param startPeriod
	 * @param endPeriod
	 * @param balanceLogIds
	 * @return
	 */
	Map<String, BalanceData> balanceData4Log(String startPeriod, String endPeriod, Set<Long> balanceLogIds);
	

	/**
	 * 根据机构创建日期，业务日期，创建日期范围联查银行账户余额表
	 * @param orgIds
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	Map<Long, Set<DateRangeBalance>> buildDateRangBalanceByOrgDate(Set<Long> orgIds, Date startDate, Date endDate);


	/**
	 * Same lookup as the set-based overload, narrowed to one org, account and currency.
	 */
	Map<String, BalanceData> getDataSource(Long orgId, Long accountId, Long currencyId, String startPeriod,
			String endPeriod, Date startDate, Date endDate);

	/**
	 * Unlike the lookups above, these two declare checked exceptions that callers must handle.
	 */
	Set<Long> getUndoBalanceLogIds() throws Exception;
	
	BalanceInitOrAnti balance4InitORAnti() throws Exception;

	/**
	 * List-based form of the set overload, with the same period and date bounds.
	 */
	Map<String, BalanceData> getDataSourceBatch(List<Long> orgIds, List<Long> accountIds, List<Long> currencyIds,
			String startPeriod, String endPeriod, Date startDate, Date endDate);
}
