/*
 * Works out remaining quantities for the requested entry ids. For order entries this is what can
 * still be shipped; for source entries of other bill types it is what can still be matched. Each
 * method loads the whole bills that contain the ids, skips rows that were not asked for, and
 * returns a map keyed by entry id.
 */
package kd.scm.scp.business;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 可发货、可开票数量。
 */
public class ScpAvailableStockBasicQtyHelper {

    /**
     * 订单分录（scp_order.materialentry 的 id）尚可发货的数量：qty 为上限（控制数量时 saloutqtyup，否则 qty）减去
     * 净发货数量（relateoutstockqty - sumrefundqty - sumrejqty）；basicqty 为基本数量减去 customParam 的 valueproperty
     * 所指字段。均不小于 0。
     */
    public static Map<Long, Map<String, BigDecimal>> assembleOrderAvailableBasicQty(Collection<Long> orderEntryIds,
        Map<String, String> customParam) {
        Map<Long, Map<String, BigDecimal>> availableMap = new HashMap<>(16);
        String valueProperty = customParam.get("valueproperty");
        DynamicObject[] orders = BusinessDataServiceHelper.load("scp_order", "materialentry.id",
            new QFilter[] {new QFilter("materialentry.id", "in", orderEntryIds)});
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                // Loading by entry id returns every entry of those orders, so the entries that
                // were not requested are skipped.
                if (!orderEntryIds.contains(row.getLong("id"))) {
                    continue;
                }
                BigDecimal cap = row.getBoolean("iscontrolqty") ? row.getBigDecimal("saloutqtyup") : row.getBigDecimal("qty");
                // Refunded and rejected quantities give capacity back. For example, a cap of 100
                // with 60 shipped, 5 refunded and 5 rejected gives a net of 50, so 50 remain. A
                // net above the cap gives 0.
                BigDecimal outQty = row.getBigDecimal("relateoutstockqty").subtract(row.getBigDecimal("sumrefundqty"))
                    .subtract(row.getBigDecimal("sumrejqty"));
                Map<String, BigDecimal> available = new HashMap<>(2);
                available.put("qty", cap.subtract(outQty).max(BigDecimal.ZERO));
                // The subtracted field is named in customParam, so the caller chooses what counts
                // as already used.
                available.put("basicqty", row.getBigDecimal("basicqty").subtract(row.getBigDecimal(valueProperty)).max(BigDecimal.ZERO));
                availableMap.put(row.getLong("id"), available);
            }
        }
        return availableMap;
    }

    /**
     * 源单分录（单据标识 -> 分录 billentry 的 id）当前可开票匹配数量 = 数量 qty - 已匹配数量 matchqty，按分录 id 文本取。
     */
    public static Map<String, BigDecimal> assembleAvailableMatchQty(Map<String, Collection<Long>> srcEntryIdsByBillType) {
        Map<String, BigDecimal> matchQty = new HashMap<>(16);
        // Each map entry is one bill type with its own query, and its key is used as the entity
        // name.
        for (Map.Entry<String, Collection<Long>> type : srcEntryIdsByBillType.entrySet()) {
            DynamicObject[] srcBills = BusinessDataServiceHelper.load(type.getKey(), "billentry.qty,billentry.matchqty",
                new QFilter[] {new QFilter("billentry.id", "in", type.getValue())});
            for (DynamicObject srcBill : srcBills) {
                for (DynamicObject row : srcBill.getDynamicObjectCollection("billentry")) {
                    if (type.getValue().contains(row.getLong("id"))) {
                        // This map is keyed by entry id as text, unlike the Long keys above. No
                        // floor at zero is applied here; qty 10 with matchqty 4 gives 6.
                        matchQty.put(row.getString("id"), row.getBigDecimal("qty").subtract(row.getBigDecimal("matchqty")));
                    }
                }
            }
        }
        return matchQty;
    }
}
