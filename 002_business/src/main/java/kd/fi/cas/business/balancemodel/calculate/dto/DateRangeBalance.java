/*
 * Holds a start and an end date and compares by value, so two instances with equal dates can stand
 * in for each other as map keys or set members.
 */
package kd.fi.cas.business.balancemodel.calculate.dto;

import java.util.Date;
import java.util.Objects;

/**
 * @Description 余额期间的日期范围（期间开始日期-结束日期）
 */
public class DateRangeBalance {

    private final Date startDate;

    private final Date endDate;

    public DateRangeBalance(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DateRangeBalance that = (DateRangeBalance) o;
        // Objects.equals treats two null dates as equal, and hashCode uses the same two fields, so
        // equal ranges hash alike.
        return Objects.equals(startDate, that.startDate) && Objects.equals(endDate, that.endDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(startDate, endDate);
    }
}
