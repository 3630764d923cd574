package kd.bos.orm.util;

/**
 * Stand-in for the Cosmic platform's ORM string helper.
 */
public class StringUtils {

    public static boolean hasLength(CharSequence s) {
        return s != null && s.length() > 0;
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }
}
