/*
 * Converts an amount by an exchange rate, multiplying under direct quotation and dividing under
 * indirect quotation code 1, rounded half up.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 按汇率和标价方式折算金额
 */
public class QuotationHelper {

    /**
     * 间接标价法
     */
    private static final String INDIRECT = "1";

    /**
     * 折算金额：直接标价法（0）金额 × 汇率，间接标价法（1）金额 ÷ 汇率，按精度四舍五入
     */
    public static BigDecimal callToCurrency(BigDecimal amount, BigDecimal exchangeRate, String quotation,
            int precision) {
        // A negative precision is treated as zero. Missing inputs, or a zero rate under indirect
        // quotation, give zero at that scale.
        int scale = Math.max(precision, 0);
        if (amount == null || exchangeRate == null) {
            return BigDecimal.ZERO.setScale(scale, RoundingMode.HALF_UP);
        }
        if (INDIRECT.equals(quotation)) {
            if (exchangeRate.signum() == 0) {
                return BigDecimal.ZERO.setScale(scale, RoundingMode.HALF_UP);
            }
            return amount.divide(exchangeRate, scale, RoundingMode.HALF_UP);
        }
        // Any quotation other than 1, including null, multiplies. For example, 100 at rate 7.1234
        // with precision 2 gives 712.34, while indirect quotation gives 100 ÷ 7.1234 = 14.04.
        return amount.multiply(exchangeRate).setScale(scale, RoundingMode.HALF_UP);
    }
}
