/*
 * Loads accounting periods and cashier initialization records and works out period relations for
 * an organization. The period type used for date lookups comes from the organization's cashier
 * initialization, or from its start period's type. getPeriodByDate finds the non-adjusting period
 * that covers a date, and getBeginPeriod chooses between that period and the current one. Ordering
 * compares begin dates first, then year and number, and reloads a period from cache when it lacks
 * dates.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 会计期间（bd_period）与出纳初始化（cas_cashmgtinit）的期间信息
 */
public class PeriodHelper {

    private static final String PERIOD = "bd_period";

    private static final String CASH_INIT = "cas_cashmgtinit";

    /**
     * 组织的出纳初始化信息
     */
    public static DynamicObject getCasInitInfo(Long orgId) {
        if (orgId == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(CASH_INIT,
                "id,org,standardcurrency,periodtype,startperiod,currentperiod,exratetable,isfinishinit",
                new QFilter[] {new QFilter("org", "=", orgId)});
    }

    public static DynamicObject getCashMgtInit(Object orgPk) {
        if (orgPk == null) {
            return null;
        }
        // The key is converted through its text form, so a value whose text is not a whole number
        // throws NumberFormatException.
        return getCasInitInfo(Long.valueOf(orgPk.toString()));
    }

    public static DynamicObject getPeriodById(long periodId) {
        // Zero is treated as no period and skips the cache lookup.
        if (periodId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(periodId, PERIOD);
    }

    public static DynamicObject[] getPeriodByIds(Collection<Long> periodIds) {
        if (periodIds == null || periodIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(PERIOD,
                "id,number,name,periodtype,periodyear,periodnumber,begindate,enddate,isadjustperiod",
                new QFilter[] {new QFilter("id", "in", periodIds)});
    }

    /**
     * @param fromCache 是否从缓存读取
     */
    public static Map<Object, DynamicObject> getPeriodsByIds(Collection<Long> periodIds, boolean fromCache) {
        Map<Object, DynamicObject> periods = new LinkedHashMap<>();
        if (periodIds == null || periodIds.isEmpty()) {
            return periods;
        }
        if (fromCache) {
            // The cache path returns the platform's map directly instead of the insertion-ordered
            // map built below.
            return BusinessDataServiceHelper.loadFromCache(periodIds.toArray(), PERIOD);
        }
        for (DynamicObject period : getPeriodByIds(periodIds)) {
            periods.put(period.getPkValue(), period);
        }
        return periods;
    }

    /**
     * 组织（按出纳初始化的期间类型）在指定日期所属的非调整期间
     */
    public static DynamicObject getPeriodByDate(long orgId, Date date) {
        if (date == null) {
            return null;
        }
        // An organization without cashier initialization has no entry here, so the lookup yields
        // null and the method returns null.
        Long periodTypeId = getBatchPeriodTypeId(Collections.singletonList(orgId)).get(orgId);
        if (periodTypeId == null || periodTypeId == 0L) {
            return null;
        }
        // The end date is compared with the date cut to midnight, so a time late on a period's
        // last day still matches an end date held as that day at midnight. Adjusting periods are
        // excluded.
        QFilter[] filters = new QFilter[] {new QFilter("periodtype", "=", periodTypeId),
                new QFilter("isadjustperiod", "!=", Boolean.TRUE), new QFilter("begindate", "<=", date),
                new QFilter("enddate", ">=", truncate(date))};
        DynamicObject[] periods = BusinessDataServiceHelper.load(PERIOD,
                "id,number,name,periodtype,periodyear,periodnumber,begindate,enddate,isadjustperiod", filters,
                "begindate");
        // Sorting by begin date makes the earliest matching period win when more than one covers
        // the date.
        return periods.length == 0 ? null : periods[0];
    }

    /**
     * 计算余额的起始期间：日期在当前期间之后时取当前期间（之后的期间还没有余额），否则取日期所属期间
     */
    public static DynamicObject getBeginPeriod(long orgId, DynamicObject currentPeriod, Date date) {
        if (currentPeriod == null) {
            return getPeriodByDate(orgId, date);
        }
        DynamicObject current = fill(currentPeriod);
        Date currentEnd = current == null ? null : current.getDate("enddate");
        // A null date, or a date after the current period's end, returns the current period. If
        // the current period ends on day 30 and the date is day 5 of the following month, the
        // current period is used. A date inside or before the current period is looked up by date.
        if (date == null || (currentEnd != null && truncate(date).after(currentEnd))) {
            return current;
        }
        return getPeriodByDate(orgId, date);
    }

    /**
     * 组织 -> 出纳初始化的期间类型
     */
    public static Map<Long, Long> getBatchPeriodTypeId(List<Long> orgIds) {
        Map<Long, Long> periodTypes = new HashMap<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return periodTypes;
        }
        DynamicObject[] inits = BusinessDataServiceHelper.load(CASH_INIT, "id,org,periodtype,startperiod",
                new QFilter[] {new QFilter("org", "in", new ArrayList<>(orgIds))});
        for (DynamicObject init : inits) {
            // Each initialization record adds one entry keyed by organization; organizations
            // without a record are left out.
            long orgId = DynamicObjectHelper.getPk(init, "org");
            long periodTypeId = DynamicObjectHelper.getPk(init, "periodtype");
            // When the record's period type reads as zero, the type is taken from the start
            // period, which is reloaded if it lacks dates. The entry stays zero when no start
            // period is set, and getPeriodByDate rejects zero.
            if (periodTypeId == 0L) {
                DynamicObject startPeriod = fill(init.getDynamicObject("startperiod"));
                periodTypeId = startPeriod == null ? 0L : DynamicObjectHelper.getPk(startPeriod, "periodtype");
            }
            periodTypes.put(orgId, periodTypeId);
        }
        return periodTypes;
    }

    /**
     * period 是否在 other 之后
     */
    public static boolean after(DynamicObject period, DynamicObject other) {
        return compare(period, other) > 0;
    }

    public static boolean before(DynamicObject period, DynamicObject other) {
        return compare(period, other) < 0;
    }

    public static boolean equal(DynamicObject period, DynamicObject other) {
        if (period == null || other == null) {
            // Two nulls are equal and one null is not. Otherwise periods match by the text of
            // their keys, so a Long key and a String key with the same digits are equal.
            return period == other;
        }
        return String.valueOf(period.getPkValue()).equals(String.valueOf(other.getPkValue()));
    }

    private static int compare(DynamicObject period, DynamicObject other) {
        if (period == null || other == null) {
            throw new IllegalArgumentException("period is null");
        }
        DynamicObject p1 = fill(period);
        DynamicObject p2 = fill(other);
        Date b1 = p1.getDate("begindate");
        Date b2 = p2.getDate("begindate");
        // Begin dates decide when both exist and differ. Equal or missing begin dates fall back to
        // year and period number.
        if (b1 != null && b2 != null && b1.compareTo(b2) != 0) {
            return b1.compareTo(b2);
        }
        // Multiplying the year by 1000 keeps years apart: year 10 period 12 gives 10012, which
        // sorts before year 11 period 1 at 11001.
        int n1 = p1.getInt("periodyear") * 1000 + p1.getInt("periodnumber");
        int n2 = p2.getInt("periodyear") * 1000 + p2.getInt("periodnumber");
        return Integer.compare(n1, n2);
    }

    /**
     * 期间对象缺少日期时从库中补全
     */
    private static DynamicObject fill(DynamicObject period) {
        // A period that already has a begin date, or has no key to load by, is used as it is. If
        // the cache has nothing, the original object is kept.
        if (period == null || period.getDate("begindate") != null || period.getPkValue() == null) {
            return period;
        }
        DynamicObject loaded = BusinessDataServiceHelper.loadSingleFromCache(period.getPkValue(), PERIOD);
        return loaded == null ? period : loaded;
    }

    private static Date truncate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
