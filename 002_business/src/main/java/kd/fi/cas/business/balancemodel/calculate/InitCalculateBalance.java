/*
 * Computes balances when initial amounts are entered. The period's opening amount is set from the
 * incoming data, and every shifted closing balance is carried into later periods by the base
 * class. Existing periods keep their stored movement fields and get a new opening amount. New
 * periods take the incoming monthBalance as both opening and closing amount. With no stored data,
 * the balance is saved exactly as received.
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
 * 初始化余额计算
 */
public class InitCalculateBalance extends AbstractCalculateBalance{

    public InitCalculateBalance(Map<String, BalanceData> dataSourceBalances, Map<String, BalanceData> dealBalanceData) {
        super(dataSourceBalances, dealBalanceData);
    }

    /**
     * The difference is the new opening minus the stored opening, and the stored closing moves by
     * the same amount. Example: stored 100/400 with new start 250 gives balance 550 and a
     * difference of 150.
     */
    @Override
    protected BigDecimal doUpdateBalance(BalanceData sourceBalanceData, Balance balance) throws Exception  {

        Date startDate = balance.getStartDate();
        Balance sourceBalance = sourceBalanceData.getBalance(startDate);
        BigDecimal sourceMonthBalance = sourceBalance.getMonthBalance();
        BigDecimal sourceMonthStart = sourceBalance.getMonthStart();

        BigDecimal monthStart = balance.getMonthStart();

        BigDecimal difference = BigDecimal.ZERO;

        balance.setMonthStart(monthStart);
        difference = difference.add(monthStart.subtract(sourceMonthStart));

        BigDecimal initMonthBalance = sourceMonthBalance.add(difference);
        balance.setMonthBalance(initMonthBalance);

        Balance originBalance = sourceBalanceData.getBalance(balance.getStartDate());
        // Stroke, payAmount and revenueAmount are copied from the stored period, so the persisted
        // row keeps its recorded activity.
        if(originBalance != null){
            balance.setStroke(originBalance.getStroke());
            balance.setPayAmount(originBalance.getPayAmount());
            balance.setRevenueAmount(originBalance.getRevenueAmount());
        }
        persistBalanceData.updateBalance(balance);
        return difference;
    }

    @Override
    protected void saveNonLatBalance(Balance balance, BalanceData sourceBalanceData, BalanceData balanceData) throws Exception {
       // Saved unchanged, with no opening lookup and no carry-forward.
       persistBalanceData.saveBalance(balance);
    }

    @Override
    protected void saveNewBalance(Balance balance, BalanceData sourceBalanceData, BalanceData balanceData) throws Exception {
        super.saveNewBalance(balance, sourceBalanceData, balanceData);
    }

    /**
     * Expects non-null stored data, which the base calculateData ensures on this path.
     */
    @Override
    protected BigDecimal doSaveBalance(BalanceData sourceBalanceData, BalanceData balanceData, Balance balance) throws Exception {
        BigDecimal monthBalance = balance.getMonthBalance();
        if (monthBalance == null) {
            monthBalance = BigDecimal.ZERO;
        }
        BigDecimal difference = BigDecimal.ZERO;
        //倒查前一期余额
        Set<Date> dates = sourceBalanceData.getStartDates();
        Date startDate = balance.getStartDate();
        // The new start date is added to the date set before preDate is computed.
        dates.add(startDate);

        Date preDate = DateUtils.preDate(dates, startDate);

        Balance preBalance = sourceBalanceData.getBalance(preDate);
        if (preBalance != null) {
            BigDecimal preMonthBalance = preBalance.getMonthBalance();
            // Example: incoming 800 with previous closing 500 gives a difference of 300. Without a
            // previous balance, the full 800 is returned.
            difference = monthBalance.subtract(preMonthBalance);
        } else {
            difference = difference.add(monthBalance);
        }

        // Opening and closing are both the incoming monthBalance, so the period starts with no
        // movement.
        balance.setMonthStart(monthBalance);
        balance.setMonthBalance(monthBalance);
        persistBalanceData.saveBalance(balance);
        return difference;
    }
}
