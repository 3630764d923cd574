/*
 * Compares amounts by value with null read as zero, so null equals 0.00 and 1.0 equals 1.00.
 */
package kd.fi.cas.util;

import java.math.BigDecimal;

public class NumberUtils {

    private NumberUtils() {
    }

    /**
     * 按数值比较两个金额，空值视为零
     */
    public static boolean equals(BigDecimal a, BigDecimal b) {
        BigDecimal left = a == null ? BigDecimal.ZERO : a;
        BigDecimal right = b == null ? BigDecimal.ZERO : b;
        return left.compareTo(right) == 0;
    }
}
