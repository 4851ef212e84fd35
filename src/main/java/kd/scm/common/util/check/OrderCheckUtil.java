/*
 * Rebuilds each order's checked amount from the database. It loads the named orders and the
 * audited check bills that mention them, sums the matching check rows per order and saves the
 * orders.
 */
package kd.scm.common.util.check;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 订单对账数据。
 */
public class OrderCheckUtil {

    /**
     * 按订单号重算订单（scp_order）的已对账金额 sumcheckamount：库中已审核对账单明细（entryentity1）订单号 pobillno1
     * 为该订单的行的实际对账价税合计 actchecktaxamount 之和。重算与操作无关，opKey 不影响结果。
     */
    public static void updateOrderCheckDataByPoBillNo(List<String> poBillNos, String opKey) {
        // An empty list returns before any query is run.
        if (poBillNos.isEmpty()) {
            return;
        }
        DynamicObject[] orders = BusinessDataServiceHelper.load("scp_order", "billno,sumcheckamount",
            new QFilter[] {new QFilter("billno", "in", poBillNos)});
        // If none of the orders is found, there is nothing to save.
        if (orders.length == 0) {
            return;
        }
        DynamicObject[] checks = BusinessDataServiceHelper.load("scp_check", "entryentity1.pobillno1",
            new QFilter[] {new QFilter("entryentity1.pobillno1", "in", poBillNos),
                new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal())});
        // A loaded check bill may hold rows for other orders, so each row's order number is
        // compared again. An order with no audited rows is reset to zero; rows of 100 and 50 give
        // 150.
        for (DynamicObject order : orders) {
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject check : checks) {
                for (DynamicObject row : check.getDynamicObjectCollection("entryentity1")) {
                    if (order.getString("billno").equals(row.getString("pobillno1"))) {
                        amount = amount.add(row.getBigDecimal("actchecktaxamount"));
                    }
                }
            }
            order.set("sumcheckamount", amount);
        }
        SaveServiceHelper.save(orders);
    }
}
