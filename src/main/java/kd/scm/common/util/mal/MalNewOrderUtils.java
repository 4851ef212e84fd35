/*
 * Tells whether a business type id is among the configured goods types. A null id gives false, and
 * ids are matched as exact text.
 */
package kd.scm.common.util.mal;

import kd.scm.common.util.ParamConfigUtil;

/**
 * 商城订单工具。
 */
public class MalNewOrderUtils {

    /**
     * 是否货物采购业务类型：参数配置 paramkey "goodsbiztypes"，值为业务类型 id，逗号分隔。
     */
    public static boolean checkIsGoodsBizTypeId(Long bizTypeId) {
        return bizTypeId != null && ParamConfigUtil.getParamValues("goodsbiztypes").contains(bizTypeId.toString());
    }
}
