/*
 * Decides whether closing a cashier period should also produce a balance adjustment statement. The
 * single shared instance reads the close record's organization and period and loads that
 * organization's bank reconciliation start record. It then compares the closing period's end date
 * with the reconciliation period's begin date, and any missing piece yields false.
 */
package kd.fi.cas.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 出纳结账
 */
public class FinalCheckOutHelper {

    private static final FinalCheckOutHelper INSTANCE = new FinalCheckOutHelper();

    private FinalCheckOutHelper() {
    }

    public static FinalCheckOutHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 结账时是否生成余额调节表：组织已启用期初结账（银行对账期初），且结账期间不早于对账期间
     *
     * @param checkOut 结账记录（cas_finalcheckout：org、period）
     */
    public Boolean toCreateBalanceAdjust(DynamicObject checkOut) {
        if (checkOut == null) {
            return Boolean.FALSE;
        }
        DynamicObject org = checkOut.getDynamicObject("org");
        DynamicObject period = checkOut.getDynamicObject("period");
        if (org == null || period == null) {
            return Boolean.FALSE;
        }
        DynamicObject recEdc = BusinessDataServiceHelper.loadSingle("cas_rec_edc", "id,org,recperiod",
                new QFilter[] {new QFilter("org", "=", org.getPkValue())});
        if (recEdc == null) {
            return Boolean.FALSE;
        }
        DynamicObject recPeriod = recEdc.getDynamicObject("recperiod");
        if (recPeriod == null) {
            return Boolean.FALSE;
        }
        // A period reference without an end date is reloaded by its key, so the comparison has a
        // date to use.
        DynamicObject checkPeriod = period.getDate("enddate") == null
                ? PeriodHelper.getPeriodById(Long.parseLong(period.getPkValue().toString())) : period;
        Date endDate = checkPeriod == null ? null : checkPeriod.getDate("enddate");
        Date recBegin = recPeriod.getDate("begindate");
        // Equal dates count as not before, so closing the reconciliation start period itself
        // returns true. A closing period that ends before the reconciliation period begins returns
        // false.
        return endDate != null && recBegin != null && !endDate.before(recBegin);
    }
}
