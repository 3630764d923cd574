package kd.bos.servicehelper;

import java.util.Date;

/**
 * Stand-in for the Cosmic platform's time service: the local clock.
 */
public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }

    public static Date today() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
