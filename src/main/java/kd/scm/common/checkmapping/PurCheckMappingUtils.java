/*
 * Reads check-mapping settings from the parameter configuration: a set of deduction bill types,
 * and a map from original business type id to replacement id.
 */
package kd.scm.common.checkmapping;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.scm.common.util.ParamConfigUtil;

/**
 * 对账映射配置。
 */
public class PurCheckMappingUtils {

    /**
     * 扣款单类型（对账明细的 srcbilltype1）：参数配置 paramkey "deductbilltypes"，值为单据标识，逗号分隔。
     */
    public static Set<String> getDeductBill() {
        return ParamConfigUtil.getParamValues("deductbilltypes");
    }

    /**
     * 拆分业务类型（原业务类型 id -> 替换的业务类型 id）：参数配置 paramkey "splitbusinesstypes"，
     * 值为 "原id:新id"，逗号分隔。
     */
    public static Map<Long, Long> getSplitBusinessTypes() {
        Map<Long, Long> types = new HashMap<>(8);
        for (String pair : ParamConfigUtil.getParamValues("splitbusinesstypes")) {
            String[] ids = pair.split(":");
            // Each value must be "id:id" with numeric ids. For example " 12 : 34" maps 12 to 34. A
            // value without a colon throws ArrayIndexOutOfBoundsException, and non-numeric text
            // throws NumberFormatException. If a source id repeats, the last pair read wins.
            types.put(Long.valueOf(ids[0].trim()), Long.valueOf(ids[1].trim()));
        }
        return types;
    }
}
