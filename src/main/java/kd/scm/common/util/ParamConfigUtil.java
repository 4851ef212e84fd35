/*
 * Reads the pur_updateparamconfig table by paramkey and splits each paramvalue on commas into a
 * set of trimmed values. The boolean readers build on getParamValues, which queries the table on
 * every call, and ParamUtil and the other helpers reach it in the same way.
 */
package kd.scm.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 参数配置：读取参数配置表 pur_updateparamconfig（paramkey / paramvalue）。
 */
public class ParamConfigUtil {

    public static boolean getBooleanParamConfig(String key) {
        Set<String> values = getParamValues(key);
        // True when any value is exactly "Y" or "true". The check is case-sensitive, so "y" or
        // "TRUE" gives false.
        return values.contains("Y") || values.contains("true");
    }

    public static boolean getCacheBooleanParamConfig(String key) {
        // Delegates directly, so the table is queried again on each call.
        return getBooleanParamConfig(key);
    }

    /**
     * paramkey 为 key 的各行取值，以逗号分隔的值逐个拆开。
     */
    public static Set<String> getParamValues(String key) {
        // The LinkedHashSet keeps the first-seen order and drops duplicates across rows.
        Set<String> values = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("pur_updateparamconfig", "paramvalue",
            new QFilter[] {new QFilter("paramkey", "=", key)})) {
            // Example: " a, b,,a" yields {a, b}. Blank pieces are dropped and values are trimmed.
            for (String value : row.getString("paramvalue").split(",")) {
                if (!value.trim().isEmpty()) {
                    values.add(value.trim());
                }
            }
        }
        return values;
    }
}
