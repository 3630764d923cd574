/*
 * Collects Balance rows plus sets of start and end dates for returning to callers. Unlike
 * BalanceData, it appends every row without merging. Lookup by date finds the first added row
 * whose start or end time matches.
 */
package kd.fi.cas.business.balancemodel.calculate.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * @Description 期初余额dto
 */
public class ResponseBalance {

    private Set<Date> startDates;

    private Set<Date> endDates;

    private List<Balance> balances;

    public ResponseBalance() {
        this.startDates = new HashSet<Date>(16);
        this.endDates = new HashSet<Date>(16);
        this.balances = new ArrayList<Balance>(16);
    }

    /**
     * Always appends, so rows with equal dates can coexist.
     */
    public void setBalances(Balance balance) {
        balances.add(balance);
    }
    public void setStartDates(Date startDate) {
        startDates.add(startDate);
    }
    public void setEndDates(Date endDate) {
        endDates.add(endDate);
    }

    /**
     * Probes with start and end both set to the date, so a stored row matches on either end.
     * Returns null when the list is empty or nothing matches.
     */
    public Balance getBalance(Date date) {
        if (balances.size() == 0) {
            return null;
        }

        Balance balance = new Balance();
        balance.setStartDate(date);
        balance.setEndDate(date);
        int index =  balances.indexOf(balance);
        if (index < 0) {
            return null;
        }
        Balance indexBalance = balances.get(index);
        return indexBalance;
    }

    public Set<Date> getStartDates() {
        return startDates;
    }

    public Set<Date> getEndDates() {
        return endDates;
    }

    public List<Balance> getBalances() {
        return balances;
    }
}
