/*
 * Tells whether a business type belongs to one of the two configured outsourcing groups, matching
 * its number against the parameter configuration.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务类型判断。
 */
public class BussinessTypeUtils {

    /**
     * 是否委外（CP-OM）业务类型：参数配置 paramkey "cpombiztypes"，值为业务类型编码，逗号分隔。
     */
    public static boolean checkIsCpOmBussinessType(DynamicObject businessType) {
        // A null business type returns false without reading the configuration. Otherwise its
        // number is looked up in a set that is queried again on each call.
        return businessType != null
            && ParamConfigUtil.getParamValues("cpombiztypes").contains(businessType.getString("number"));
    }

    /**
     * 是否采购委外业务类型：参数配置 paramkey "pmombiztypes"，值为业务类型编码，逗号分隔。
     */
    public static boolean checkIsPmOmBussinessType(DynamicObject businessType) {
        return businessType != null
            && ParamConfigUtil.getParamValues("pmombiztypes").contains(businessType.getString("number"));
    }
}
