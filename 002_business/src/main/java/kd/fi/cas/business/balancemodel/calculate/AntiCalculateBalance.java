/*
 * Recalculates stored balances when their initialization is undone. Only periods that already
 * exist in stored data are processed, because the save paths for new or unmatched periods do
 * nothing. For each matched period doUpdateBalance rewrites the stored balance in place and
 * returns the change in closing balance. The overridden updateBalance then carries that change
 * into later periods through the base class.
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
 * 反初始化余额计算
 */
public class AntiCalculateBalance extends AbstractCalculateBalance{

    public AntiCalculateBalance(Map<String, BalanceData> dataSourceBalances, Map<String, BalanceData> dealBalanceData) {
        super(dataSourceBalances, dealBalanceData);
    }

    /**
     * Skips the base replaceBalance of the incoming balance, because doUpdateBalance already put
     * the modified stored balance into the stored data.
     */
    @Override
    protected void updateBalance(BalanceData sourceBalanceData, Balance balance) throws Exception {
        BigDecimal difference = BigDecimal.ZERO;
        difference = difference.add(doUpdateBalance(sourceBalanceData,balance));
        //修改后的期初余额与修改前的期初余额不同，修改后续期次期初余额
        super.updateFollowBalance(sourceBalanceData, balance, difference);
    }

    /**
     * Works on the stored balance, not the incoming one. It copies the incoming init log ids and
     * reset flag, then rebuilds the opening amount. Returns zero when no stored balance exists for
     * the date.
     */
    @Override
    protected BigDecimal doUpdateBalance(BalanceData sourceBalanceData, Balance balance)
            throws Exception {
        Set<Date> dates = sourceBalanceData.getStartDates();
        Date startDate = balance.getStartDate();
        Balance originBalance = sourceBalanceData.getBalance(startDate);
        if (originBalance == null) {
            return BigDecimal.ZERO;
        }
        //修改后的余额
        originBalance.setInitLogIds(balance.getInitLogIds());
        originBalance.setReset(balance.getReset());
        BigDecimal monthBalance = originBalance.getMonthBalance();
        BigDecimal startBalance = originBalance.getMonthStart();

        BigDecimal difference = BigDecimal.ZERO;

        Date preDate = DateUtils.preDate(dates, startDate);
        //倒查前一期余额
        //上期是初始化，重置上期余额
        if (preDate.getTime() == startDate.getTime()) {
            if (originBalance != null) {
                difference = balance.getMonthStart();
                BigDecimal oMonthStart = originBalance.getMonthStart();
                originBalance.setMonthStart(oMonthStart.add(difference));
                BigDecimal oMonth = originBalance.getMonthBalance();
                BigDecimal diff = oMonth.add(difference);
                originBalance.setMonthBalance(diff);
                persistBalanceData.updateBalance(originBalance);
                sourceBalanceData.replaceBalance(originBalance);
                return difference;
            } else {
                return BigDecimal.ZERO;
            }

        }

        //上期不是初始化，倒查上期余额
        Balance preBalance = sourceBalanceData.getBalance(preDate);

        // Without a stored previous balance nothing is changed, and zero is returned so later
        // periods are left alone.
        if (preBalance == null) {
            return BigDecimal.ZERO;
        }

        BigDecimal preMonthBalance = preBalance.getMonthBalance();
        // Example: previous closing 100 and stored start 300/balance 500 give a difference of
        // -200, start 100 and balance 300.
        difference = difference.add(preMonthBalance.subtract(startBalance));

        originBalance.setMonthStart(preMonthBalance);
        BigDecimal antiMonthBalance = monthBalance.add(difference);
        originBalance.setMonthBalance(antiMonthBalance);

        persistBalanceData.updateBalance(originBalance);
        sourceBalanceData.replaceBalance(originBalance);
        return difference;
    }

    /**
     * A no-op, so dimensions without stored data are left untouched in this mode.
     */
    @Override
    protected void saveNonLatBalance(Balance balance, BalanceData sourceBalanceData, BalanceData balanceData) throws Exception {

    }

    /**
     * A no-op, so incoming periods without a stored match are neither saved nor propagated.
     */
    @Override
    protected void saveNewBalance(Balance balance, BalanceData sourceBalanceData, BalanceData balanceData) throws Exception {

    }

    @Override
    protected BigDecimal doSaveBalance(BalanceData sourceBalanceData, BalanceData balanceData, Balance balance)
            throws Exception {

        return BigDecimal.ZERO;
    }

}
