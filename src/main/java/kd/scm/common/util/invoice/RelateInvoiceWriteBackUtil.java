/*
 * Resets invoiced quantity and amount on check-bill rows by re-summing, from the database, the
 * invoice rows that point back to them. The caller passes either check bills or invoices. The
 * method gathers the check bill numbers involved and loads both the check bills and the invoices
 * for those numbers. It then sums invoice rows by check number and source entry, writes the sums
 * onto the check rows and saves the check bills.
 */
package kd.scm.common.util.invoice;

import java.math.BigDecimal;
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

/**
 * 对账单关联发票的开票数量、金额写回：对账明细（entryentity1）的已开票数量 suminvqty1 与已开票金额 suminvamount1
 * 按库中以该对账单开出的发票（checkbillno 相同，发票明细 srcentryid1 相同）的数量 qty1、价税合计 taxamount1 重算。
 */
public class RelateInvoiceWriteBackUtil {

    public static final String ADD_OP = "add";
    public static final String DEL_OP = "delete";

    /**
     * Any other value of from is treated as invoices.
     */
    private static final String FROM_CHECK_OP = "from_check_op";

    /**
     * bills 为对账单（from_check_op）或发票（from_invoice_op）；DEL_OP 时不计这些单据（删除的对账单不再回写）。
     */
    public static void writeBackInvoiceAmtAndQty(List<DynamicObject> bills, String op, String from) {
        boolean fromCheck = FROM_CHECK_OP.equals(from);
        Set<String> checkBillNos = new HashSet<>();
        Set<Long> leaving = new HashSet<>();
        for (DynamicObject bill : bills) {
            checkBillNos.add(bill.getString(fromCheck ? "billno" : "checkbillno"));
            if (DEL_OP.equals(op)) {
                leaving.add(bill.getLong("id"));
            }
        }
        // On delete, the leaving bills are excluded from their own side. Deleted check bills are
        // neither loaded nor saved, and deleted invoices are not counted.
        DynamicObject[] checks = load("scp_check", "billno", checkBillNos, fromCheck ? leaving : new HashSet<>());
        if (checks.length == 0) {
            return;
        }
        Map<String, BigDecimal[]> sums = new HashMap<>(16);
        for (DynamicObject invoice : load("scp_invoice", "checkbillno", checkBillNos, fromCheck ? new HashSet<>() : leaving)) {
            for (DynamicObject row : invoice.getDynamicObjectCollection("entryentity1")) {
                // The key joins the check number and the source entry id, for example CK01|123, so
                // equal entry ids on different check bills stay apart.
                BigDecimal[] sum = sums.computeIfAbsent(invoice.getString("checkbillno") + "|" + row.getLong("srcentryid1"),
                    k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
                sum[0] = sum[0].add(row.getBigDecimal("qty1"));
                sum[1] = sum[1].add(row.getBigDecimal("taxamount1"));
            }
        }
        for (DynamicObject check : checks) {
            for (DynamicObject row : check.getDynamicObjectCollection("entryentity1")) {
                BigDecimal[] sum = sums.get(check.getString("billno") + "|" + row.getLong("srcentryid1"));
                // A row with no invoices left is set to zero rather than keeping its old value.
                row.set("suminvqty1", sum == null ? BigDecimal.ZERO : sum[0]);
                row.set("suminvamount1", sum == null ? BigDecimal.ZERO : sum[1]);
            }
        }
        SaveServiceHelper.save(checks);
    }

    private static DynamicObject[] load(String entity, String billNoField, Set<String> checkBillNos, Set<Long> leaving) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(billNoField, "in", checkBillNos));
        // The not-in filter is added only when there are ids to exclude.
        if (!leaving.isEmpty()) {
            filters.add(new QFilter("id", "not in", leaving));
        }
        return BusinessDataServiceHelper.load(entity, "id", filters.toArray(new QFilter[0]));
    }
}
