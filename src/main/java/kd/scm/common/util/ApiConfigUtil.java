package kd.scm.common.util;

/**
 * 集成配置：参数配置表中 paramkey 为 apiconfig 的行，paramvalue 为对接的系统。
 */
public class ApiConfigUtil {

    /** 渠道云 */
    public static boolean hasCQScmConfig() {
        return hasConfig("CQSCM");
    }

    public static boolean hasEASScmConfig() {
        return hasConfig("EASSCM");
    }

    /** 星空 */
    public static boolean hasXKScmConfig() {
        return hasConfig("XKSCM");
    }

    public static boolean hasEASConfig() {
        return hasConfig("EAS");
    }

    private static boolean hasConfig(String system) {
        return ParamConfigUtil.getParamValues("apiconfig").contains(system);
    }
}
