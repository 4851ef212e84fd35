/*
 * Small helpers for shipping bills: base quantity per order entry, the configured consume moment,
 * a mutable list of the bills and an empty extension property map.
 */
package kd.scm.scp.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.ParamConfigUtil;
import kd.scm.common.util.SaloutUtil;

/**
 * 发货单辅助。
 */
public class ScpSalOutStockBillHelper {

    /**
     * 按订单分录（poentryid）汇总各单据分录的基本数量；status 为这些单据离开的状态，其数量都计入。
     */
    public static Map<String, BigDecimal> getPoEntryIdBasicQtyMap(DynamicObject[] bills, BillStatusEnum status) {
        return SaloutUtil.sumByPoEntryId(bills, "basicqty");
    }

    /**
     * 配置消耗时点：参数配置表中 paramkey 为 consumemoment 的 paramvalue（如 saloutstock），未设置为空串。
     */
    public static String getConsumeMoment() {
        Set<String> values = ParamConfigUtil.getParamValues("consumemoment");
        // When several values are configured, which one is returned depends on the set's iteration
        // order.
        return values.isEmpty() ? "" : values.iterator().next();
    }

    /**
     * 场景处理的数据即这些发货单。
     */
    public static List<DynamicObject> buildDynamicObjectData(DynamicObject[] bills) {
        // A fresh ArrayList is built because a list from Arrays.asList alone has a fixed size and
        // writes through to the array.
        return new ArrayList<>(Arrays.asList(bills));
    }

    /**
     * 自动生成单据时带出的扩展分录属性；本模块没有扩展属性，返回空。
     */
    public static Map<String, String> assembleAutoExtEntryPro() {
        return new HashMap<>(1);
    }
}
