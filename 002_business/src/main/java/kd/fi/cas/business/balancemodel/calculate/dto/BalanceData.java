/*
 * Gathers the Balance rows for one org and merges rows whose dates compare equal under
 * Balance.equals. It also keeps separate sets of start and end dates. Callers add rows through
 * setBalance, which sums the amounts into an existing match, or through replaceBalance, which
 * overwrites it. They can sort with orderBalancesDESC and look a row up by date with getBalance.
 * Every lookup uses List.indexOf, so each one hits the first row whose start or end time matches.
 */
package kd.fi.cas.business.balancemodel.calculate.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BalanceData {
    private static final Log LOGGER = LogFactory.getLog(BalanceData.class);
    //开始日期集合
    private Set<Date> startDates;
    //结束日期集合
    private Set<Date> endDates;
    //余额对象集合
    private List<Balance> balances;
    Long orgId;

    public BalanceData() {
        this.startDates = new HashSet<>(16);
        this.endDates = new HashSet<>(16);
        this.balances = new ArrayList<>(16);
    }

    public void setBalance(Balance balance) {
        // indexOf relies on Balance.equals, so the row being added needs non-null start and end
        // dates.
        int index = balances.indexOf(balance);
        if (index < 0) {
            balances.add(balance);
        } else {
            Balance bal = balances.get(index);
            // Both month balances must be non-null here, unlike the stroke and the two amounts
            // below, which treat null as zero. For example, an existing row with balance 100,
            // stroke 2 and pay null, merged with an incoming row with balance 50, stroke null and
            // pay 30, ends up with balance 150, stroke 2 and pay 30.
            BigDecimal originAmount = bal.getMonthBalance();
            BigDecimal monthBalance = originAmount.add(balance.getMonthBalance());

            // A non-null existing set is changed in place. A null set is replaced by the new set,
            // which is stored on the row at the end of this method.
            Set<Long> originLogIds = bal.getBalanceLogIds();
            if (originLogIds == null){
                originLogIds = new HashSet<>(16);
            }
            if (balance.getBalanceLogIds() != null && balance.getBalanceLogIds().size()>0){
                originLogIds.addAll(balance.getBalanceLogIds());
            }
            bal.setMonthBalance(monthBalance);

            int originStroke = bal.getStroke() == null ? 0 : bal.getStroke();
            int stroke = balance.getStroke() == null ? 0 : balance.getStroke();
            bal.setStroke(originStroke + stroke);

            BigDecimal originPayAmount = bal.getPayAmount() == null ? BigDecimal.ZERO : bal.getPayAmount();
            BigDecimal originRevenueAmount = bal.getRevenueAmount() == null ? BigDecimal.ZERO : bal.getRevenueAmount();

            bal.setPayAmount(originPayAmount.add(balance.getPayAmount() == null ? BigDecimal.ZERO : balance.getPayAmount()));
            bal.setRevenueAmount( originRevenueAmount.add(balance.getRevenueAmount() == null ? BigDecimal.ZERO : balance.getRevenueAmount()) );
            bal.setBalanceLogIds(originLogIds);
        }
    }

    /**
     * Sorts the list in place by start time, earliest first.
     */
    public void orderBalancesDESC() {
        if (balances.size() == 0) {
            return;
        }
        Collections.sort(balances, new Comparator<Balance>() {
            @Override
            public int compare(Balance b1, Balance b2) {
                try {
                    // Returns 1 whenever b1 starts at or after b2, including equal times. A null
                    // start date throws inside the try, is logged, and the pair then counts as
                    // equal.
                    return b1.getStartDate().getTime() >= b2.getStartDate().getTime() ? 1 : -1;
                } catch (Exception e) {
                    LOGGER.error("error:",e);
                }
                return 0;
            }
        });
    }

    /**
     * Builds a probe with start and end both set to the date, then returns the first stored row
     * whose start or end time equals it. Returns null, with a log line, when the list is empty or
     * nothing matches.
     */
    public Balance getBalance(Date date) {
        if (balances.size() == 0) {
            LOGGER.info("====BALANCE IS NULL");
            return null;
        }

        Balance balance = new Balance();
        balance.setStartDate(date);
        balance.setEndDate(date);
        int index = balances.indexOf(balance);
        if (index < 0) {
            LOGGER.info("====INDEX IS LESS THAN 0");
            return null;
        }
        Balance indexBalance = balances.get(index);
        return indexBalance;
    }

    /**
     * Puts the given row in place of the first equal row and keeps that row's position, otherwise
     * appends it.
     */
    public void replaceBalance(Balance balance) {
        if (balances.size()==0){
            balances.add(balance);
            return;
        }

        int index = balances.indexOf(balance);
        if (index < 0) {
            balances.add(balance);
            return;
        }
        balances.set(index,balance);
    }

    /**
     * Date equality is by millisecond, so adding the same instant twice leaves one entry.
     */
    public void setStartDate(Date date) {
        startDates.add(date);
    }

    public void setAllStartDates(Set<Date> date) {
        startDates.addAll(date);
    }

    public void setEndDate(Date date) {
        endDates.add(date);
    }

    public Set<Date> getStartDates() {
        return startDates;
    }

    /**
     * Replaces the set reference, so later setStartDate calls add into the caller's set.
     */
    public void setStartDates(Set<Date> dates) {
        this.startDates = dates;
    }

    /**
     * Returns the live list, so any change a caller makes also changes this object.
     */
    public List<Balance> getBalances() {
        return balances;
    }

    public void setBalances(List<Balance> balances) {
        this.balances = balances;
    }
    public Set<Date> getEndDates() {
        return endDates;
    }

    public void setEndDates(Set<Date> endDates) {
        this.endDates = endDates;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
