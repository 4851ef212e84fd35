/*
 * Keeps purchase orders (scp_order) and related bills in step. It copies order statuses and
 * cumulative quantities onto source mall orders, collects entry field values, finds orders by
 * their poentryid, and moves unconfirmed orders to auto-confirm. getEntryValues and
 * getOrdersByPoEntryIdS are also used by BatchCheckUtil to find the orders whose checked quantity
 * it recomputes.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.ConfirmStatusEnum;

/**
 * 订单工具。
 */
public class OrderUtil {

    /**
     * 把订单的物流状态、确认状态及分录的物流状态和累计数量同步到来源商城订单（mal_order，主键为 srcbillid，分录按 srcentryid）。
     */
    public static void updateMalOrderByOrder(DynamicObject[] orders) {
        Map<Long, DynamicObject> orderMap = new HashMap<>(16);
        for (DynamicObject order : orders) {
            // Orders without a source mall order (srcbillid 0) are skipped. If two orders share a
            // srcbillid, the later one replaces the earlier.
            if (order.getLong("srcbillid") != 0L) {
                orderMap.put(order.getLong("srcbillid"), order);
            }
        }
        // When no order has a source, the method returns without loading or saving anything.
        if (orderMap.isEmpty()) {
            return;
        }
        DynamicObject[] malOrders = BusinessDataServiceHelper.load("mal_order", "id,logstatus,cfmstatus",
            new QFilter[] {new QFilter("id", "in", orderMap.keySet())});
        for (DynamicObject malOrder : malOrders) {
            // The lookup always finds an order here, because the mall orders were loaded by the
            // keys of this map.
            DynamicObject order = orderMap.get(malOrder.getLong("id"));
            malOrder.set("logstatus", order.getString("logstatus"));
            malOrder.set("cfmstatus", order.getString("cfmstatus"));
            // Mall rows are indexed by id, so each order row can find its counterpart through
            // srcentryid.
            Map<Long, DynamicObject> malRows = new HashMap<>(16);
            for (DynamicObject malRow : malOrder.getDynamicObjectCollection("materialentry")) {
                malRows.put(malRow.getLong("id"), malRow);
            }
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                DynamicObject malRow = malRows.get(row.getLong("srcentryid"));
                // An order row without a matching mall row is left out.
                if (malRow == null) {
                    continue;
                }
                malRow.set("rowlogstatus", row.getString("rowlogstatus"));
                // The four cumulative quantities are copied as they are and overwrite the mall
                // values.
                for (String qtyField : new String[] {"sumreceiptqty", "suminstockqty", "sumrecretqty", "suminstockretqty"}) {
                    malRow.set(qtyField, row.getBigDecimal(qtyField));
                }
            }
        }
        // All changed mall orders are saved in one call.
        SaveServiceHelper.save(malOrders);
    }

    /**
     * 单据分录 entryKey 中字段 field 的非空值。
     */
    public static Set<String> getEntryValues(DynamicObject[] bills, String entryKey, String field) {
        Set<String> values = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                // Empty strings are excluded, and duplicates collapse in the set.
                if (!row.getString(field).isEmpty()) {
                    values.add(row.getString(field));
                }
            }
        }
        return values;
    }

    /**
     * 取有分录的 poentryid 在集合中的订单（scp_order，整单加载，可保存）。
     */
    public static DynamicObject[] getOrdersByPoEntryIdS(String selectFields, Set<String> poEntryIds) {
        // An empty set returns an empty array without a query.
        if (poEntryIds.isEmpty()) {
            return new DynamicObject[0];
        }
        // An order is returned if any of its entries has a poentryid in the set.
        return BusinessDataServiceHelper.load("scp_order", selectFields,
            new QFilter[] {new QFilter("materialentry.poentryid", "in", poEntryIds)});
    }

    /**
     * 仍为未确认的订单改为自动确认并保存。
     */
    public static void updateOrderCfmStatus(DynamicObject[] orders, List<String> poEntryIds) {
        List<DynamicObject> changed = new ArrayList<>(orders.length);
        for (DynamicObject order : orders) {
            // Only orders whose cfmstatus is "A" change to "E". Orders in any other status are
            // neither changed nor saved.
            if (ConfirmStatusEnum.UNCONFIRM.getVal().equals(order.getString("cfmstatus"))) {
                order.set("cfmstatus", ConfirmStatusEnum.AUTOCONFIRM.getVal());
                changed.add(order);
            }
        }
        // The save is skipped when no order changed.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
