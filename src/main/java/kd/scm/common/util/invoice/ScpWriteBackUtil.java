/*
 * Recomputes invoiced quantity and amount on order entries from all audited invoices in the
 * database. It collects the poentryid values on the given invoices and sums qty1 and taxamount1 of
 * audited invoice rows by poentryid. It then loads the orders holding those entries, overwrites
 * the two fields on each linked entry and saves the orders.
 */
package kd.scm.common.util.invoice;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.OrderUtil;

/**
 * 发票核销写回订单：订单分录（scp_order 的 materialentry，按 poentryid）的已开票数量 invoiceqty 与已开票金额
 * invoiceamount 按库中已审核发票（发票明细 poentryid1 相同）的数量 qty1、价税合计 taxamount1 重算，
 * 所以审核与反审核都只需重算，不必先清数据。
 */
public class ScpWriteBackUtil {

    public static final String SAVE_OP = "save";
    public static final String DEL_OP = "delete";
    public static final boolean UN_NEED_CLEAN_DATA = false;

    public static void writeBackInvoiceAmtAndQty(List<DynamicObject> invoices, String op, boolean needCleanData) {
        Set<String> poEntryIds = OrderUtil.getEntryValues(invoices.toArray(new DynamicObject[0]), "entryentity1", "poentryid1");
        // With no linked entries there is no query and no save.
        if (poEntryIds.isEmpty()) {
            return;
        }
        Map<String, BigDecimal[]> sums = new HashMap<>(16);
        DynamicObject[] audited = BusinessDataServiceHelper.load("scp_invoice", "entryentity1.poentryid1",
            new QFilter[] {new QFilter("entryentity1.poentryid1", "in", poEntryIds),
                new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal())});
        // An audited invoice may also contain rows for other order entries. Those rows are summed
        // too, but they are never written back.
        for (DynamicObject invoice : audited) {
            for (DynamicObject row : invoice.getDynamicObjectCollection("entryentity1")) {
                BigDecimal[] sum = sums.computeIfAbsent(row.getString("poentryid1"),
                    k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
                sum[0] = sum[0].add(row.getBigDecimal("qty1"));
                sum[1] = sum[1].add(row.getBigDecimal("taxamount1"));
            }
        }
        DynamicObject[] orders = OrderUtil.getOrdersByPoEntryIdS("materialentry.poentryid", poEntryIds);
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                // Orders are loaded whole, so entries that are not on the given invoices are left
                // as they are.
                if (poEntryIds.contains(row.getString("poentryid"))) {
                    BigDecimal[] sum = sums.get(row.getString("poentryid"));
                    // An entry with no audited invoice rows is reset to zero, for example after
                    // its last invoice is unaudited.
                    row.set("invoiceqty", sum == null ? BigDecimal.ZERO : sum[0]);
                    row.set("invoiceamount", sum == null ? BigDecimal.ZERO : sum[1]);
                }
            }
        }
        SaveServiceHelper.save(orders);
    }
}
