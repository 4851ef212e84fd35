package kd.scm.common.util;

/**
 * 应用参数，与参数配置同表，按参数标识读取。
 */
public class ParamUtil {

    /**
     * The lookup uses paramKey alone through the parameter configuration table.
     */
    public static boolean getBooleanParam(String appId, String paramKey) {
        return ParamConfigUtil.getBooleanParamConfig(paramKey);
    }
}
