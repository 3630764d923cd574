/*
 * Treats null, blank or whitespace-only text, empty collections, maps and arrays, and a Long of 0
 * as empty; any other value, including an Integer or BigDecimal zero, is not empty. isNoEmpty and
 * isNotEmpty both return the plain negation.
 */
package kd.fi.cas.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class EmptyUtil {

    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return obj.toString().trim().isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        if (obj instanceof Long) {
            // an unset id (getLong of an empty field) reads as 0
            return ((Long) obj).longValue() == 0L;
        }
        return false;
    }

    public static boolean isNoEmpty(Object obj) {
        return !isEmpty(obj);
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
