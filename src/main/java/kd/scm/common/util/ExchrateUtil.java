package kd.scm.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 汇率工具。
 */
public class ExchrateUtil {

    /**
     * The base names of the converted amounts. Each is read as name + suffix and written as
     * "local" + name + suffix.
     */
    private static final String[] AMOUNT_FIELDS = {"amount", "tax", "taxamount"};

    /**
     * 原币为本币赋值：本位币金额、税额、价税合计 = 原币值 × 汇率（exchangeRate 如 "1"），字段带后缀 suffix。
     * fromOriginal 为 true 时由原币算本币（唯一的用法）。
     */
    public static void setLocalPrice(DynamicObject row, String exchangeRate, String suffix, boolean fromOriginal) {
        // The rate is parsed from text, so non-numeric text throws NumberFormatException. Example:
        // amount 100 at rate "6.5" gives localamount 650.0, with no rounding, and the scale is the
        // sum of both scales.
        BigDecimal rate = new BigDecimal(exchangeRate);
        for (String field : AMOUNT_FIELDS) {
            row.set("local" + field + suffix, row.getBigDecimal(field + suffix).multiply(rate));
        }
    }
}
