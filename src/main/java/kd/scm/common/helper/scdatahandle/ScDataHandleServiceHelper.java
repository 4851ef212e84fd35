/*
 * Routes a handling code to one of four routines that work on the bills passed in. Delivery audit
 * writes shipped quantities back to orders, and check audit or unaudit recompute matched
 * quantities on source entries. Change confirmation flags linked purchase docking records through
 * a remote service, and each replenishment request creates a purchase order. Any unknown code
 * throws IllegalArgumentException with the code as its message.
 */
package kd.scm.common.helper.scdatahandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.BatchCheckUtil;
import kd.scm.common.util.SaloutUtil;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 业务数据处理：按场景编码执行对应的处理。
 */
public class ScDataHandleServiceHelper {

    public static void executeHandle(String handleNumber, DynamicObject[] data) {
        // A switch on a String throws NullPointerException when handleNumber is null.
        switch (handleNumber) {
            case "saloutstockaudit":
                saloutStockAudit(data);
                break;
            // 对账单审核、反审核：重算对账明细所指源单分录的已匹配数量，只计已审核的对账单。
            case "purcheckaudit":
            case "purcheckunaudit":
                // Audit and unaudit can share one call because the totals are rebuilt from the
                // audited checks stored in the database, not adjusted by a sign.
                BatchCheckUtil.writeBackSrcMatchQty(data);
                break;
            case "orderchangeconfirm":
                orderChangeConfirm(data);
                break;
            case "replenishreqcreateorder":
                replenishReqCreateOrder(data);
                break;
            default:
                throw new IllegalArgumentException(handleNumber);
        }
    }

    /**
     * 发货审核：回写订单分录的已发货数量和物流状态。
     */
    private static void saloutStockAudit(DynamicObject[] bills) {
        SaloutUtil.updateOrderOutStockQty(bills);
    }

    /**
     * 变更单确认后：经关联关系找到变更单（pur_ordchange）来源的采购对接信息表（pm_xpurorderbill），
     * 把其变更确认状态置为 B（采购订单变更确认中）。
     */
    private static void orderChangeConfirm(DynamicObject[] changes) {
        Long[] ids = new Long[changes.length];
        for (int i = 0; i < changes.length; i++) {
            ids[i] = changes[i].getLong("id");
        }
        // The result is keyed by source entity number. Only the pm_xpurorderbill ids are used.
        Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills("pur_ordchange", ids);
        // A null map, or one with no docking-table sources, leaves the id set null and the remote
        // call is skipped.
        Set<Long> xOrderIds = sourceBills == null ? null : sourceBills.get("pm_xpurorderbill");
        if (xOrderIds != null) {
            Map<String, Object> params = new HashMap<>(2);
            // The id set is passed as an ArrayList inside a single map argument, together with the
            // target status.
            params.put("ids", new ArrayList<>(xOrderIds));
            params.put("status", "B");
            DispatchServiceHelper.invokeBizService("scmc", "pm", "PmSupColService",
                "upChangeConfirmStatus", new Object[] {params});
        }
    }

    /**
     * 补货申请审核后生成订单：每张申请生成一张采购订单（scp_order），订单号回写到申请行的 ordernum。
     */
    private static void replenishReqCreateOrder(DynamicObject[] reqs) {
        // Each request gets its own order, which is saved inside the loop. The requests themselves
        // are saved in one call after all their orders.
        for (DynamicObject req : reqs) {
            DynamicObject order = BusinessDataServiceHelper.newDynamicObject("scp_order");
            // Request billno "RR001" gives order number "PO-RR001". Two requests with the same
            // billno give the same order number.
            String orderNo = "PO-" + req.getString("billno");
            order.set("billno", orderNo);
            // Header references are copied by id, using org_id and supplier_id from the request.
            order.set("org", req.get("org_id"));
            order.set("supplier", req.get("supplier_id"));
            for (DynamicObject reqRow : req.getDynamicObjectCollection("entryentity")) {
                DynamicObject row = order.getDynamicObjectCollection("materialentry").addNew();
                row.set("material", reqRow.get("material_id"));
                row.set("unit", reqRow.get("unit_id"));
                row.set("basicunit", reqRow.get("baseunit_id"));
                row.set("qty", reqRow.getBigDecimal("qty"));
                row.set("basicqty", reqRow.getBigDecimal("baseqty"));
                row.set("delidate", reqRow.getDate("deliverdate"));
                // Every copied request row is stamped with the order number, so each row points to
                // the order that holds its line.
                reqRow.set("ordernum", orderNo);
            }
            SaveServiceHelper.save(new DynamicObject[] {order});
        }
        // This save persists the ordernum values written onto the request rows above.
        SaveServiceHelper.save(reqs);
    }
}
