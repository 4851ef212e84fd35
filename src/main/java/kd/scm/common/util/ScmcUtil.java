/*
 * Copies each order header's logistics status onto the purchase-side orders that its entry rows
 * point to through pobillid, then saves them.
 */
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 采购协同中心：订单操作后把订单的物流状态同步到采购方订单（pm_purorderbill，主键为分录的 pobillid）。
 */
public class ScmcUtil {

    public static void updateScmcStatus(DynamicObject[] orders, String entryKey) {
        Map<Long, String> logStatusMap = new HashMap<>(16);
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection(entryKey)) {
                // A pobillid of 0 means the row has no purchase order. When several rows or orders
                // name the same purchase order, the last order read wins.
                if (row.getLong("pobillid") != 0L) {
                    logStatusMap.put(row.getLong("pobillid"), order.getString("logstatus"));
                }
            }
        }
        // With no links there is nothing to load or save.
        if (logStatusMap.isEmpty()) {
            return;
        }
        DynamicObject[] purOrders = BusinessDataServiceHelper.load("pm_purorderbill", "id,logstatus",
            new QFilter[] {new QFilter("id", "in", logStatusMap.keySet())});
        for (DynamicObject purOrder : purOrders) {
            purOrder.set("logstatus", logStatusMap.get(purOrder.getLong("id")));
        }
        SaveServiceHelper.save(purOrders);
    }
}
