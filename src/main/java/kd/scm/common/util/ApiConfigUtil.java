package kd.scm.common.util;

/**
 * 集成配置：参数配置表中 paramkey 为 apiconfig 的行，paramvalue 为对接的系统。
 */
public class ApiConfigUtil {

    /** apiconfig 含 CQSCM 的对接系统 */
    public static boolean hasCQScmConfig() {
        return hasConfig("CQSCM");
    }

    /** apiconfig 含 EASSCM 的对接系统 */
    public static boolean hasEASScmConfig() {
        return hasConfig("EASSCM");
    }

    /** apiconfig 含 XKSCM 的对接系统 */
    public static boolean hasXKScmConfig() {
        return hasConfig("XKSCM");
    }

    public static boolean hasEASConfig() {
        return hasConfig("EAS");
    }

    /**
     * Matching is exact against each comma-split value, so "EAS" is not found inside "EASSCM".
     * Each call queries the table again.
     */
    private static boolean hasConfig(String system) {
        return ParamConfigUtil.getParamValues("apiconfig").contains(system);
    }
}
