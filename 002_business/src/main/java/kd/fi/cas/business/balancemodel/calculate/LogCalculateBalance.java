/*
 * Posts logged amounts onto balances. Incoming monthBalance, payAmount, revenueAmount and stroke
 * are treated as increments to the stored period. The added monthBalance is returned as the change
 * that the base class carries into later periods. New periods and dimensions without stored data
 * use the base save path, which opens from the previous period's closing balance.
 */
package kd.fi.cas.business.balancemodel.calculate;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;

/**
 * 处理日志加账余额计算
 */
public class LogCalculateBalance extends AbstractCalculateBalance{

    public LogCalculateBalance(Map<String, BalanceData> dataSourceBalances, Map<String, BalanceData> dealBalanceData) {
        super(dataSourceBalances, dealBalanceData);
    }

    /**
     * Adds the incoming amounts to the stored ones. The stored monthStart and reset flag are kept.
     * Example: stored balance 1000, payAmount 300 and stroke 4 plus incoming 200, 50 and 1 give
     * 1200, 350 and 5, with a difference of 200.
     */
    @Override
    protected BigDecimal doUpdateBalance(BalanceData sourceBalanceData, Balance balance) throws Exception  {

        BigDecimal difference = BigDecimal.ZERO;

        Date startDate = balance.getStartDate();
        Balance sourceBalance = sourceBalanceData.getBalance(startDate);

        BigDecimal sourceMonthBalance = sourceBalance.getMonthBalance();
        BigDecimal sourcePayAmount = sourceBalance.getPayAmount();
        BigDecimal sourceRevenueAmount = sourceBalance.getRevenueAmount();
        int sourceStroke = sourceBalance.getStroke();



        BigDecimal monthBalance = balance.getMonthBalance();
        BigDecimal payAmount = balance.getPayAmount();
        BigDecimal revenueAmount = balance.getRevenueAmount();
        // A null incoming stroke counts as zero.
        int stroke = balance.getStroke() == null ? 0 : balance.getStroke();

        BigDecimal dealMonthBalance = sourceMonthBalance.add(monthBalance);
        BigDecimal dealPayAmount = sourcePayAmount.add(payAmount);
        BigDecimal dealRevenueAmount = sourceRevenueAmount.add(revenueAmount);
        int dealStroke = sourceStroke + stroke;

        difference = difference.add(monthBalance);

        balance.setMonthBalance(dealMonthBalance);
        balance.setPayAmount(dealPayAmount);
        balance.setRevenueAmount(dealRevenueAmount);
        balance.setStroke(dealStroke);

        balance.setMonthStart(sourceBalance.getMonthStart());
        balance.setReset(sourceBalance.getReset());

        persistBalanceData.updateBalance(balance);
        return difference;
    }

    @Override
    protected void saveNonLatBalance(Balance balance, BalanceData sourceBalanceData, BalanceData balanceData) throws Exception {
        // Passes a null source, so the base save looks for a previous period only in the incoming
        // data, and no later periods are adjusted.
        super.saveNewBalance(balance, null, balanceData);
    }

    @Override
    protected void saveNewBalance(Balance balance, BalanceData sourceBalanceData, BalanceData balanceData) throws Exception {
        super.saveNewBalance(balance, sourceBalanceData, balanceData);
    }

    @Override
    protected BigDecimal doSaveBalance(BalanceData sourceBalanceData, BalanceData balanceData, Balance balance) throws Exception
    {
        return super.doSaveBalance(sourceBalanceData, balanceData, balance);
    }

}
