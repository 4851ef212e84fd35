/*
 * Sums shipping-bill entry quantities per linked order entry (poentryid). On audit it adds those
 * sums to the order entries' shipped quantities and sets each entry's logistics status.
 * sumByPoEntryId is the shared aggregation step. updateOrderOutStockQty runs it twice, loads the
 * matching orders through OrderUtil and saves them all in one call.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.LogisticsStatusEnum;

/**
 * 发货单工具。
 */
public class SaloutUtil {

    /**
     * 按订单分录（poentryid）汇总各单据分录的数量 qty。
     */
    public static Map<String, Object> getPoEntryIdQtyMap(DynamicObject[] bills) {
        // The copy widens the value type, since a Map<String, BigDecimal> cannot be returned as a
        // Map<String, Object>.
        return new HashMap<>(sumByPoEntryId(bills, "qty"));
    }

    /**
     * 按订单分录（poentryid）汇总各单据分录的某个数量字段。
     */
    public static Map<String, BigDecimal> sumByPoEntryId(DynamicObject[] bills, String qtyField) {
        Map<String, BigDecimal> qtyMap = new HashMap<>(8);
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                String poEntryId = row.getString("poentryid");
                // Rows with no order link are skipped. Rows that share a poentryid, even across
                // bills, are added together, so quantities 3 and 5 give 8.
                if (!poEntryId.isEmpty()) {
                    qtyMap.merge(poEntryId, row.getBigDecimal(qtyField), BigDecimal::add);
                }
            }
        }
        return qtyMap;
    }

    /**
     * 审核后把各分录的数量、基本数量加到订单分录（按 poentryid）的已发货数量 relateoutstockqty / relateoutstockbaseqty 上，
     * 订单分录物流状态按已发货基本数量置为部分发货或全部发货。
     */
    public static void updateOrderOutStockQty(DynamicObject[] bills) {
        Map<String, BigDecimal> qtyMap = sumByPoEntryId(bills, "qty");
        Map<String, BigDecimal> baseQtyMap = sumByPoEntryId(bills, "basicqty");
        // Both maps are built from the same rows and have the same keys. An empty qty map
        // therefore means no linked rows, and the order load is skipped.
        if (qtyMap.isEmpty()) {
            return;
        }
        DynamicObject[] orders = OrderUtil.getOrdersByPoEntryIdS(
            "materialentry.poentryid,materialentry.basicqty,materialentry.relateoutstockqty,materialentry.relateoutstockbaseqty,materialentry.rowlogstatus",
            qtyMap.keySet());
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                String poEntryId = row.getString("poentryid");
                if (qtyMap.containsKey(poEntryId)) {
                    row.set("relateoutstockqty", row.getBigDecimal("relateoutstockqty").add(qtyMap.get(poEntryId)));
                    BigDecimal baseQty = row.getBigDecimal("relateoutstockbaseqty").add(baseQtyMap.get(poEntryId));
                    row.set("relateoutstockbaseqty", baseQty);
                    // Status compares base quantities, not ordinary quantities. For example, 40
                    // already shipped plus 60 gives 100: against a basicqty of 100 that is all
                    // shipped, against 120 it is partly shipped.
                    row.set("rowlogstatus", baseQty.compareTo(row.getBigDecimal("basicqty")) >= 0
                        ? LogisticsStatusEnum.ALLOUTSTOCK.getVal() : LogisticsStatusEnum.PARTOUTSTOCK.getVal());
                }
            }
        }
        SaveServiceHelper.save(orders);
    }
}
