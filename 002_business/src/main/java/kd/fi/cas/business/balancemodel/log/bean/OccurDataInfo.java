/*
 * Carries BillDataInfo's bill data plus a period's start and end dates and a count. All three are
 * plain mutable fields with no checks, so unset dates read back as null and the count as zero.
 */
package kd.fi.cas.business.balancemodel.log.bean;

import java.util.Date;

/**
 * 余额发生额信息：在单据数据的基础上带期间起止日期与笔数
 */
public class OccurDataInfo extends BillDataInfo {

    /**
     * 期间开始日期
     */
    private Date startDate;

    /**
     * 期间结束日期
     */
    private Date endDate;

    /**
     * 笔数
     */
    private int count;

    public Date getStartDate() {
        return startDate;
    }

    /**
     * Stores the given Date object itself, so later changes to that Date show through
     * getStartDate.
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
