package kd.scm.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 参数配置：读取参数配置表 pur_updateparamconfig（paramkey / paramvalue）。
 */
public class ParamConfigUtil {

    public static boolean getBooleanParamConfig(String key) {
        return QueryServiceHelper.exists("pur_updateparamconfig", new QFilter[] {
            new QFilter("paramkey", "=", key).and(new QFilter("paramvalue", "in", new String[] {"Y", "true"}))});
    }

    public static boolean getCacheBooleanParamConfig(String key) {
        return getBooleanParamConfig(key);
    }
}
