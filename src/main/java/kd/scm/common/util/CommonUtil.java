package kd.scm.common.util;

import java.math.BigDecimal;

/**
 * 通用工具。
 */
public class CommonUtil {

    /**
     * 取数值：BigDecimal 原样返回，空值为 0，其他数字或数字文本转换。
     */
    public static BigDecimal getBigDecimalPro(Object value) {
        // Null and blank text such as "  " both give zero. A BigDecimal is returned as is. Other
        // values go through trimmed toString, so Integer 5 gives 5, "12.50" gives 12.50, and
        // non-numeric text throws NumberFormatException.
        if (value == null || "".equals(value.toString().trim())) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString().trim());
    }
}
