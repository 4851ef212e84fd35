package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 通用工具。
 */
public class CommonUtil {

    /**
     * 取数值：BigDecimal 原样返回，空值为 0，其他数字或数字文本转换。
     */
    public static BigDecimal getBigDecimalPro(Object value) {
        if (value == null || "".equals(value.toString().trim())) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString().trim());
    }

    /**
     * 参数配置表 pur_updateparamconfig 中 paramkey 为 key 的各行取值，以逗号分隔的值逐个拆开。
     */
    public static Set<String> getParamValues(String key) {
        Set<String> values = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("pur_updateparamconfig", "paramvalue",
            new QFilter[] {new QFilter("paramkey", "=", key)})) {
            for (String value : row.getString("paramvalue").split(",")) {
                if (!value.trim().isEmpty()) {
                    values.add(value.trim());
                }
            }
        }
        return values;
    }
}
