package kd.scm.common.isc.util;

import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 集成平台接口调用：经集成平台调用对接系统（ERP）的接口。
 */
public class ApiOperateUtil {

    /**
     * 调用编码为 apiNumber 的接口，返回对接系统的应答（JSON：status 为 "200" 成功，否则 error 为错误信息）。
     *
     * @param param 接口参数，如 {"data": {"billno": [订单号...]}}
     * @param config 调用方均传 null，不使用
     */
    public static String doExec(Map<String, Object> param, Object config, String apiNumber) {
        // The gateway's result is cast to String, and apiNumber is passed before param. The config
        // argument is not forwarded.
        return (String) DispatchServiceHelper.invokeBizService("isc", "iscb", "ErpGatewayService", "execute",
            apiNumber, param);
    }
}
