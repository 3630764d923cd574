/*
 * String helpers in which a whitespace-only string counts as empty, plus message formatting and
 * key joining.
 */
package kd.fi.cas.util;

import java.text.MessageFormat;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * 以 {0}、{1} 占位的消息格式化
     */
    public static String formatMessage(String pattern, Object... args) {
        if (pattern == null || args == null || args.length == 0) {
            // With no arguments the pattern is returned untouched, so quotes and braces in it are
            // not processed by MessageFormat.
            return pattern;
        }
        return MessageFormat.format(pattern, args);
    }

    /**
     * 以分隔符拼接各部分作为键，空值记为空串
     */
    public static String joinKeyString(String separator, Object... parts) {
        StringBuilder key = new StringBuilder();
        if (parts != null) {
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    key.append(separator);
                }
                // Example: joinKeyString("_", 1, null, 10) gives "1__10"; a null parts array gives
                // "".
                key.append(parts[i] == null ? "" : String.valueOf(parts[i]));
            }
        }
        return key.toString();
    }
}
