/*
 * Carries confirmed purchase-order changes in two steps. writeBackPurOrderInfo copies each change
 * row's quantity and delivery date onto the order row with the same poentryid, saves those orders,
 * and fills a map from order number to logistics status. poChangeConfirm2EAS then sends the change
 * bills with that map to the 'pochangeconfirm' interface. The second call only sends statuses that
 * are already in the map, so the write-back has to run first on the same map.
 */
package kd.scm.scp.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.isc.util.ApiOperateUtil;
import kd.scm.common.util.OrderUtil;

/**
 * 采购订单变更单：回写订单、同步对接系统。
 */
public class ScpOrderChangeUtil {

    private static final String ENTRY = "materialentry";

    /**
     * 把变更单分录的数量、交货日期写到订单（scp_order）上 poentryid 相同的分录，保存订单，
     * 并在 logStatusMap 中记下各订单（订单号）的物流状态。
     *
     * @param changeRows 变更单单据头与 materialentry 的查询行（列名 materialentry.xxx）
     */
    public static void writeBackPurOrderInfo(DynamicObject[] changeBills, DynamicObjectCollection changeRows,
        Map<String, String> logStatusMap) {
        // Keyed by poentryid, so when two change rows share one, the later row wins; rows with an
        // empty poentryid are skipped.
        Map<String, DynamicObject> changeRowMap = new HashMap<>();
        for (DynamicObject changeRow : changeRows) {
            String poEntryId = changeRow.getString(ENTRY + ".poentryid");
            if (!poEntryId.isEmpty()) {
                changeRowMap.put(poEntryId, changeRow);
            }
        }
        // With nothing to match, no order is queried and nothing is saved.
        if (changeRowMap.isEmpty()) {
            return;
        }
        // Fetches every order that holds at least one of the collected poentryid values.
        DynamicObject[] orders = OrderUtil.getOrdersByPoEntryIdS("billno,logstatus,materialentry.poentryid", changeRowMap.keySet());
        for (DynamicObject order : orders) {
            for (DynamicObject orderRow : order.getDynamicObjectCollection(ENTRY)) {
                // Order rows whose poentryid has no change row keep their current quantity and
                // date.
                DynamicObject changeRow = changeRowMap.get(orderRow.getString("poentryid"));
                if (changeRow != null) {
                    orderRow.set("qty", changeRow.getBigDecimal(ENTRY + ".qty"));
                    orderRow.set("delidate", changeRow.getDate(ENTRY + ".entrydelidate"));
                }
            }
            // Each order is recorded once under its billno, with the status it had before this
            // save.
            logStatusMap.put(order.getString("billno"), order.getString("logstatus"));
        }
        // All fetched orders are saved in one call after the loop.
        SaveServiceHelper.save(orders);
    }

    /**
     * 变更单确认同步到 apiconfig 所含的对接系统：{"data": {"billno": [订单号...], "entity": 单据, "logstatus": {订单号: 物流状态},
     * "entry": [{"billno", "poentryid", "qty", "entrydelidate"}...]}}，返回对接系统的应答。
     */
    public static String poChangeConfirm2EAS(DynamicObject[] changeBills, String entityNumber,
        Map<String, String> logStatusMap) {
        // One entry per change bill, so the same order number appears twice when two change bills
        // point at one order.
        List<String> poBillNos = new ArrayList<>(changeBills.length);
        List<Map<String, Object>> entries = new ArrayList<>();
        for (DynamicObject changeBill : changeBills) {
            String poBillNo = changeBill.getString("pobillno");
            poBillNos.add(poBillNo);
            for (DynamicObject changeRow : changeBill.getDynamicObjectCollection(ENTRY)) {
                // Each change row becomes one flat entry that carries its order number, so the
                // receiver does not have to nest entries by bill.
                Map<String, Object> entry = new HashMap<>(4);
                entry.put("billno", poBillNo);
                entry.put("poentryid", changeRow.getString("poentryid"));
                entry.put("qty", changeRow.getBigDecimal("qty"));
                entry.put("entrydelidate", changeRow.getDate("entrydelidate"));
                entries.add(entry);
            }
        }
        Map<String, Object> data = new HashMap<>(8);
        data.put("billno", poBillNos);
        data.put("entity", entityNumber);
        data.put("logstatus", logStatusMap);
        data.put("entry", entries);
        Map<String, Object> param = new HashMap<>(1);
        param.put("data", data);
        // The payload is wrapped under the key "data", the second argument is null, and the reply
        // string is returned unchanged.
        return ApiOperateUtil.doExec(param, null, "pochangeconfirm");
    }
}
