package kd.bos.dataentity.utils;

import java.util.Collection;

/**
 * Stand-in for the Cosmic platform's string utilities.
 */
public class StringUtils {

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(CharSequence s) {
        return s != null && s.length() > 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /** Blank: null, or a value whose text is empty or spaces. */
    public static boolean isBlank(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String join(Object[] items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            sb.append(i == 0 ? "" : separator).append(items[i]);
        }
        return sb.toString();
    }

    public static String join(Collection<?> items, String separator) {
        return join(items.toArray(), separator);
    }

    /** Concatenates the items, a null as empty. */
    public static String join(Object... items) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            sb.append(item == null ? "" : item);
        }
        return sb.toString();
    }

    public static String substring(String s, int start, int end) {
        if (s == null) {
            return null;
        }
        int to = Math.min(end, s.length());
        return start >= to ? "" : s.substring(start, to);
    }
}
