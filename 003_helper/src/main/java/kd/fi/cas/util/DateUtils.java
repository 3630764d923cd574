/*
 * Date helpers built on a Calendar from Calendar.getInstance, so truncation, day shifts and month
 * bounds follow the JVM default time zone. Each changing method copies the date into a fresh
 * Calendar through toCalendar, sets or adds fields, and returns a new Date, so the argument is
 * left unchanged. A null date gives null from setTimeOfDay, getMonthDate and getNextDay and from
 * the methods built on them.
 */
package kd.fi.cas.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DateUtils {

    private static final Log logger = LogFactory.getLog(DateUtils.class);

    private DateUtils() {
    }

    /**
     * 当前日期（不含时分秒）
     */
    public static Date getCurrentDate() {
        return truncateDate(new Date());
    }

    /**
     * 去掉时分秒
     */
    public static Date truncateDate(Date date) {
        return setTimeOfDay(date, 0, 0, 0, 0);
    }

    /**
     * 一天的开始（00:00:00.000）或结束（23:59:59.999）
     *
     * @param isStart true 取当天开始，false 取当天结束
     */
    public static Date getDataFormat(Date date, boolean isStart) {
        // Example: 2024-03-15 10:20 gives 2024-03-15 00:00:00.000 when isStart is true and
        // 2024-03-15 23:59:59.999 when it is false.
        return isStart ? truncateDate(date) : setTimeOfDay(date, 23, 59, 59, 999);
    }

    public static String formatString(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // A new SimpleDateFormat is built on each call; instances of that class must not be shared
        // between threads.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 按格式解析日期，为空或格式不符时返回 null
     */
    public static Date stringToDate(String dateStr, String pattern) {
        if (dateStr == null || dateStr.trim().isEmpty()) {
            return null;
        }
        try {
            // SimpleDateFormat is lenient by default, so a day such as 2024-02-30 rolls over to
            // 2024-03-01 instead of failing; only text that cannot be parsed reaches the catch.
            return new SimpleDateFormat(pattern).parse(dateStr.trim());
        } catch (ParseException e) {
            logger.error("DateUtils.stringToDate: " + dateStr + " does not match " + pattern, e);
            return null;
        }
    }

    /**
     * 日期加若干天（保留时分秒）
     */
    public static Date getNextDay(Date date, int days) {
        if (date == null) {
            return null;
        }
        Calendar calendar = toCalendar(date);
        // Calendar.add carries across months and years: 2024-01-31 plus 1 day is 2024-02-01, and a
        // negative count moves back.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * 日期减若干天（保留时分秒）
     */
    public static Date getLastDay(Date date, int days) {
        return getNextDay(date, -days);
    }

    /**
     * 给定日期的前一天（不含时分秒）；给定日期为空时取 defaultDate 的前一天
     */
    public static Date getBeforeDate(Date date, Date defaultDate) {
        Date base = date != null ? date : defaultDate;
        if (base == null) {
            return null;
        }
        // Truncates first, so 2024-03-01 15:00 gives 2024-02-29 00:00.
        return getNextDay(truncateDate(base), -1);
    }

    /**
     * 所在月第一天
     */
    public static Date getMinMonthDate(Date date) {
        return getMonthDate(date, true);
    }

    /**
     * 所在月最后一天
     */
    public static Date getMaxMonthDate(Date date) {
        return getMonthDate(date, false);
    }

    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        // Equal millis after truncation means the same calendar day in the default time zone.
        return truncateDate(date1).getTime() == truncateDate(date2).getTime();
    }

    public static int getYear(Date date) {
        return get(date, Calendar.YEAR);
    }

    public static int getMonth(Date date) {
        // Calendar.MONTH counts from 0, hence the +1: January returns 1.
        return get(date, Calendar.MONTH) + 1;
    }

    public static int getDay(Date date) {
        return get(date, Calendar.DAY_OF_MONTH);
    }

    /**
     * 日期集合中早于给定日期的最近一个日期；没有更早的日期时返回给定日期本身
     */
    public static Date preDate(Collection<Date> dates, Date date) {
        Date pre = null;
        if (dates != null) {
            for (Date d : dates) {
                // Keeps the latest date strictly earlier than date; an equal date does not count.
                // Example: {Jan 5, Jan 10, Jan 20} with Jan 15 gives Jan 10, with Jan 1 gives Jan
                // 1 itself. date must be non-null whenever the collection holds a non-null entry.
                if (d != null && d.getTime() < date.getTime() && (pre == null || d.getTime() > pre.getTime())) {
                    pre = d;
                }
            }
        }
        return pre == null ? date : pre;
    }

    private static int get(Date date, int field) {
        return toCalendar(date).get(field);
    }

    private static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    private static Date setTimeOfDay(Date date, int hour, int minute, int second, int millisecond) {
        if (date == null) {
            return null;
        }
        Calendar calendar = toCalendar(date);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, millisecond);
        return calendar.getTime();
    }

    /**
     * 所在月第一天（isFirst 为 true）或最后一天，不含时分秒
     */
    private static Date getMonthDate(Date date, boolean isFirst) {
        if (date == null) {
            return null;
        }
        Calendar calendar = toCalendar(truncateDate(date));
        // Uses the month's actual bounds: for February 2024 the last day is 29.
        calendar.set(Calendar.DAY_OF_MONTH, isFirst ? calendar.getActualMinimum(Calendar.DAY_OF_MONTH)
                : calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }
}
