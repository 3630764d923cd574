/*
 * Recomputes balance rows during anti-initialization. Each row's stored amount is added to an
 * opening figure taken from the source balances, the update is buffered through the inherited
 * persistBalanceData, and the method returns how far the new closing balance moved. The save hooks
 * pass straight to the parent class. saveNonLatBalance sends non-latest rows down the new-balance
 * path with no source data, so only latest balances are recalculated.
 */
package kd.fi.cas.business.balancemodel.calculate;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;
import kd.fi.cas.util.DateUtils;

/**
 * 反初始化时，重算变动部分
 */
public class RecalculateBalance extends AbstractCalculateBalance 
{
	 public RecalculateBalance(Map<String, BalanceData> dataSourceBalances, Map<String, BalanceData> dealBalanceData) 
	 {
		super(dataSourceBalances, dealBalanceData);
	 }

	
	/**
	 * 执行重算
	 * @param sourceBalanceData 原始余额数据
	 * @param balance 需要执行计算的余额
	 * @return 变动量差异
	 * @throws Exception 抛出执行中异常
	 */
	@Override
	protected BigDecimal doUpdateBalance(BalanceData sourceBalanceData, Balance balance) throws Exception
	{

			Set<Date> dates = sourceBalanceData.getStartDates();
			Date startDate = balance.getStartDate();
			
			// The source data must hold a balance at this row's start date; its closing and
			// opening amounts are the baseline for the recalculation.
			Balance sourceBalance = sourceBalanceData.getBalance(startDate);
			
			BigDecimal sourceMonthBalance = sourceBalance.getMonthBalance();
			BigDecimal sourceMonthStart = sourceBalance.getMonthStart();
			
			BigDecimal monthBalance = balance.getMonthBalance();
			BigDecimal payAmount = balance.getPayAmount();
			BigDecimal revenueAmount = balance.getRevenueAmount();
			// A missing stroke count is written back as 0.
			int stroke = balance.getStroke() == null ? 0 : balance.getStroke().intValue();
			
			BigDecimal difference = BigDecimal.ZERO;
			
			// If the returned date lies before this start date and has a balance, that period's
			// closing balance replaces the stored opening, so the opening chains on from the prior
			// period.
			Date preDate = DateUtils.preDate(dates, startDate);
			if (preDate.getTime() < startDate.getTime())
			{
				Balance preBalance = sourceBalanceData.getBalance(preDate);
				if (preBalance != null)
				{
					BigDecimal preMonthBalance = preBalance.getMonthBalance();
					sourceMonthStart = preMonthBalance;
				}
			}
			
			//重算本期余额
			BigDecimal reCalMonthBalance = sourceMonthStart.add(monthBalance);
			// Example: an opening of 100 and a row amount of 30 give a new closing of 130; against
			// a source closing of 120 the returned difference is 10.
			difference = difference.add(reCalMonthBalance.subtract(sourceMonthBalance));
			
			balance.setMonthStart(sourceMonthStart);
			balance.setMonthBalance(reCalMonthBalance);
			balance.setPayAmount(payAmount);
			balance.setRevenueAmount(revenueAmount);
			balance.setStroke(stroke);
			// The reset flag comes from the source balance, not from the row being recalculated.
			balance.setReset(sourceBalance.getReset());
			
			//修改本期余额
			persistBalanceData.updateBalance(balance);
		
	 	return difference;
	}
	
	
	/**
	 * 保存非最新余额数据.在反初始化时，重算不产生非最新余额。只做最新余额数据重算
	 * @param balance
	 * @param sourceBalanceData
	 * @param balanceData
	 */
	@Override
	protected void saveNonLatBalance(Balance balance, BalanceData sourceBalanceData, BalanceData balanceData) throws Exception
	{
		// Passing null as source data sends this through the plain new-balance save.
		super.saveNewBalance(balance, null, balanceData);
	}
	
	
	/**
	 * 保存期末余额计算，以来源余额期末作为当前期末余额
	 */
	@Override
	protected void saveNewBalance(Balance balance, BalanceData sourceBalanceData, BalanceData balanceData) throws Exception
	{
		super.saveNewBalance(balance, sourceBalanceData, balanceData);
		
	}

	@Override
	protected BigDecimal doSaveBalance(BalanceData sourceBalanceData, BalanceData balanceData, Balance balance)
			throws Exception
	{
		return super.doSaveBalance(sourceBalanceData, balanceData, balance);
	}
}
