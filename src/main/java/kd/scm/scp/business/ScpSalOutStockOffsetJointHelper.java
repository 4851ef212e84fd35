/*
 * Handles what order confirm, unconfirm and shipping-bill unaudit affect outside the bill itself:
 * links from shipping bills, auto-created receipts and calls to a connected system. execApi is the
 * shared call path. When either of the two checked API configs exists, it sends the bill numbers
 * to a named interface and turns a non-200 reply into an error text. Confirm and unconfirm throw
 * on that error, while unaudit only logs it.
 */
package kd.scm.scp.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.helper.scdatahandle.ScDataHandleResult;
import kd.scm.common.isc.util.ApiOperateUtil;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.common.util.OrderUtil;

/**
 * 订单、发货单与对接系统之间的关联处理。
 */
public class ScpSalOutStockOffsetJointHelper {

    /**
     * Shared logger; only executeSalOutUnAudit writes to it.
     */
    private static Log log = LogFactory.getLog(ScpSalOutStockOffsetJointHelper.class);

    /**
     * apiconfig 含 EAS 或 XKSCM 时，把订单确认经集成平台传给对接系统；对接系统拒绝时抛出异常，确认随事务回滚。
     */
    public static void executeOrderConfirm(DynamicObject[] orders) {
        String error = execApi(orders, "orderconfirm");
        if (error != null) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * 取消订单与发货单的关联（发货单分录按 poentryid 指向订单分录的 pobillid、poentryid、pobillno 清空），
     * 再把订单反确认传给对接系统。
     */
    public static void executeOrderUnConfirm(DynamicObject[] orders) {
        Set<String> poEntryIds = OrderUtil.getEntryValues(orders, "materialentry", "poentryid");
        // Only rows whose poentryid belongs to these orders are unlinked. Other rows on the same
        // shipping bill keep their links.
        if (!poEntryIds.isEmpty()) {
            DynamicObject[] salOutStocks = BusinessDataServiceHelper.load("scp_saloutstock", "id,materialentry.poentryid",
                new QFilter[] {new QFilter("materialentry.poentryid", "in", poEntryIds)});
            for (DynamicObject salOutStock : salOutStocks) {
                for (DynamicObject row : salOutStock.getDynamicObjectCollection("materialentry")) {
                    if (poEntryIds.contains(row.getString("poentryid"))) {
                        row.set("pobillid", 0L);
                        row.set("poentryid", "");
                        row.set("pobillno", "");
                    }
                }
            }
            SaveServiceHelper.save(salOutStocks);
        }
        String error = execApi(orders, "orderunconfirm");
        if (error != null) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * apiconfig 含 EAS 或 XKSCM 时调用接口 apiNumber：{"data": {"billno": [单号...]}}；返回对接系统拒绝时的 error，否则为 null。
     */
    @SuppressWarnings("unchecked")
    private static String execApi(DynamicObject[] bills, String apiNumber) {
        // Without either config nothing is sent and no error is reported.
        if (!ApiConfigUtil.hasEASConfig() && !ApiConfigUtil.hasXKScmConfig()) {
            return null;
        }
        List<String> billNos = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            billNos.add(bill.getString("billno"));
        }
        Map<String, Object> data = new HashMap<>(1);
        data.put("billno", billNos);
        Map<String, Object> param = new HashMap<>(1);
        param.put("data", data);
        String msg = ApiOperateUtil.doExec(param, null, apiNumber);
        // An empty or missing reply counts as success.
        if (msg != null && !msg.isEmpty()) {
            Map<String, Object> msgMap = JacksonJsonUtil.fromJson(msg, Map.class);
            // Status is compared as trimmed text, so a numeric 200 and the string "200" both pass.
            // A missing status reads as null and is reported, and the error field is returned as
            // text even if it is absent.
            if (!"200".equals(String.valueOf(msgMap.get("status")).trim())) {
                return String.valueOf(msgMap.get("error"));
            }
        }
        return null;
    }

    /**
     * 删除为发货单自动生成的收货单（im_purreceivebill，单号为分录的 autorecbillno）；有收货单已不是 A 状态时一张也不删，
     * 返回失败及这些收货单号。
     */
    public static ScDataHandleResult executeUnAuditAutoDeleteBill(DynamicObject[] bills) {
        Set<String> recBillNos = OrderUtil.getEntryValues(bills, "materialentry", "autorecbillno");
        // Bills with no auto-created receipt succeed without a query.
        if (recBillNos.isEmpty()) {
            return new ScDataHandleResult(true, "");
        }
        DynamicObjectCollection receipts = QueryServiceHelper.query("im_purreceivebill", "id,billno,billstatus",
            new QFilter[] {new QFilter("billno", "in", recBillNos)});
        List<Object> ids = new ArrayList<>(receipts.size());
        StringBuilder processed = new StringBuilder();
        for (DynamicObject receipt : receipts) {
            // Ids are gathered from every receipt, but deletion only happens when no receipt is
            // past status A.
            ids.add(receipt.get("id"));
            if (!"A".equals(receipt.getString("billstatus"))) {
                processed.append(processed.length() > 0 ? "," : "").append(receipt.getString("billno"));
            }
        }
        // One processed receipt blocks every deletion. For example, R01 at A and R02 at C returns
        // a failure naming R02 and deletes neither.
        if (processed.length() > 0) {
            return new ScDataHandleResult(false, ResManager.loadKDString(
                "收货单“{0}”已处理，无法删除，不能撤销发货。", "ScpSalOutStockOffsetJointHelper_0", "scm-scp-opplugin",
                processed.toString()));
        }
        // Receipt numbers that match no receipt leave ids empty, so delete is not called.
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete("im_purreceivebill", ids.toArray());
        }
        return new ScDataHandleResult(true, "");
    }

    /**
     * apiconfig 含 EAS 或 XKSCM 时，把发货单撤销（反审核）经集成平台传给对接系统：{"data": {"billno": [发货单号...]}}；
     * 已在事务后执行，失败只记日志。
     */
    public static void executeSalOutUnAudit(DynamicObject[] bills) {
        String error = execApi(bills, "saloutunaudit");
        if (error != null) {
            // A failure is logged with the interface name and is not rethrown.
            log.error("saloutunaudit: " + error);
        }
    }
}
