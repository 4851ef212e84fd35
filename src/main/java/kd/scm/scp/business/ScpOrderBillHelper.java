/*
 * Two order-side steps of shipping. The first checks that the selected order entries have a row
 * status that allows shipping: it loads orders by the selected header ids and filters their
 * entries. The second rolls back shipped quantities when shipping bills leave a status: it loads
 * orders by poentryid, subtracts the given base quantities, converts them to ordinary quantities
 * and saves the orders.
 */
package kd.scm.scp.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.LogisticsStatusEnum;
import kd.scm.common.util.OrderUtil;
import kd.scm.scp.common.ScpVerifyResult;

/**
 * 订单辅助。
 */
public class ScpOrderBillHelper {

    /**
     * 所选订单分录中行状态（entrystatus）不是正常（A，未设置视同 A）或 E 的不能发货，返回这些分录id及提示。
     * 选中整单（无分录主键）时检查该单所有分录。
     */
    public static ScpVerifyResult verifyCanSalOutStock(List<ListSelectedRow> selectedRows) {
        Set<Object> billIds = new HashSet<>(8);
        Set<Object> entryIds = new HashSet<>(8);
        for (ListSelectedRow selectedRow : selectedRows) {
            billIds.add(selectedRow.getPrimaryKeyValue());
            // A row selected as a whole bill carries no entry key.
            if (selectedRow.getEntryPrimaryKeyValue() != null) {
                entryIds.add(selectedRow.getEntryPrimaryKeyValue());
            }
        }
        List<Long> refused = new ArrayList<>(8);
        StringBuilder rows = new StringBuilder();
        DynamicObject[] orders = BusinessDataServiceHelper.load("scp_order", "billno,materialentry.entrystatus",
            new QFilter[] {new QFilter("id", "in", billIds)});
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                String status = row.getString("entrystatus");
                // If any selected row has an entry key, only the listed entries are checked, even
                // in bills that were picked whole. If no row has one, every entry of every
                // selected bill is checked.
                boolean selected = entryIds.isEmpty() || entryIds.contains(row.getPkValue());
                if (selected && !status.isEmpty() && !"A".equals(status) && !"E".equals(status)) {
                    refused.add(row.getLong("id"));
                    // Offending rows are listed as bill number and sequence, for example
                    // PO01-1,PO01-3.
                    rows.append(rows.length() > 0 ? "," : "").append(order.getString("billno")).append('-').append(row.getInt("seq"));
                }
            }
        }
        // An empty message together with an empty list means every row may ship.
        String message = refused.isEmpty() ? "" : ResManager.loadKDString("订单分录“{0}”的行状态不是正常状态，不能发货。",
            "ScpOrderBillHelper_0", "scm-scp-opplugin", rows.toString());
        return new ScpVerifyResult(refused, message);
    }

    /**
     * 离开 status 状态的单据不再计入：从订单分录（按 poentryid）的已发货基本数量 relateoutstockbaseqty 中减去其基本数量，
     * 已发货数量 relateoutstockqty 中减去按分录 qty/basicqty 折算的数量，分录物流状态随之改为待发货（已无发货）或部分发货。
     */
    public static void updateSrcOrderData(Map<String, BigDecimal> poEntryBasicQty, BillStatusEnum status) {
        if (poEntryBasicQty.isEmpty()) {
            return;
        }
        DynamicObject[] orders = OrderUtil.getOrdersByPoEntryIdS(
            "materialentry.poentryid,materialentry.qty,materialentry.basicqty,materialentry.relateoutstockqty,"
                + "materialentry.relateoutstockbaseqty,materialentry.rowlogstatus",
            poEntryBasicQty.keySet());
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                BigDecimal basicQty = poEntryBasicQty.get(row.getString("poentryid"));
                if (basicQty != null) {
                    // The shipped base quantity falls by the leaving amount; 100 minus 40 leaves
                    // 60.
                    BigDecimal left = row.getBigDecimal("relateoutstockbaseqty").subtract(basicQty);
                    row.set("relateoutstockbaseqty", left);
                    BigDecimal rowBasicQty = row.getBigDecimal("basicqty");
                    // The base quantity is converted back to an ordinary quantity using the
                    // entry's ratio. For example, 40 base on an entry with qty 10 and basicqty 20
                    // gives 20. The division keeps ten decimal places and then drops trailing
                    // zeros. A zero basicqty uses the base quantity as it is.
                    BigDecimal qty = rowBasicQty.signum() == 0 ? basicQty
                        : basicQty.multiply(row.getBigDecimal("qty")).divide(rowBasicQty, 10, RoundingMode.HALF_UP).stripTrailingZeros();
                    row.set("relateoutstockqty", row.getBigDecimal("relateoutstockqty").subtract(qty));
                    // If any base quantity is still shipped, the entry stays partly shipped. At
                    // zero or below, it goes back to CONFIRM.
                    row.set("rowlogstatus", left.signum() > 0 ? LogisticsStatusEnum.PARTOUTSTOCK.getVal()
                        : LogisticsStatusEnum.CONFIRM.getVal());
                }
            }
        }
        SaveServiceHelper.save(orders);
    }
}
