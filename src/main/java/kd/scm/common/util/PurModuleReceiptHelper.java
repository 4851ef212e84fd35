/*
 * Helps module receipt bills. It fills an empty receiving warehouse from the supplier's
 * outsourcing warehouse, and it adds or subtracts receipt quantities on the module list rows that
 * the receipts came from.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 门店模块收货单辅助。
 */
public class PurModuleReceiptHelper {

    /**
     * 收货仓库为空的行取供应商的委外仓库（供应商 bd_supplier 的 outsourcewarehouse）；供应商没有委外仓库时保持为空。
     */
    public static void setwarehousebysupplierid(List<DynamicObject> bills) {
        Set<Long> supplierIds = new HashSet<>();
        for (DynamicObject bill : bills) {
            // A bill without a supplier (id 0) adds nothing to the lookup.
            if (bill.getLong("supplier_id") != 0L) {
                supplierIds.add(bill.getLong("supplier_id"));
            }
        }
        Map<Long, Long> warehouseMap = new HashMap<>();
        QFilter filter = new QFilter("id", "in", supplierIds);
        for (DynamicObject supplier : QueryServiceHelper.query("bd_supplier", "id,outsourcewarehouse", new QFilter[] {filter})) {
            // A supplier with no warehouse is stored as 0 and skipped below.
            warehouseMap.put(supplier.getLong("id"), supplier.getLong("outsourcewarehouse"));
        }
        for (DynamicObject bill : bills) {
            Long warehouseId = warehouseMap.get(bill.getLong("supplier_id"));
            // A bill whose supplier is unknown or has no warehouse keeps all its rows unchanged.
            if (warehouseId == null || warehouseId == 0L) {
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                // Only empty warehouses are filled. A warehouse already chosen is kept.
                if (row.getDynamicObject("recwarehouse") == null) {
                    row.set("recwarehouse", warehouseId);
                }
            }
        }
    }

    /**
     * 回写来源模块清单行（mainbillentryid）的已收货数量 reldeliverqty/reldeliverbaseqty：审核加上，反审核减去。
     */
    public static void writeBackModulereceiptSubQty(String opKey, DynamicObject[] receipts) {
        // Only opKey "unaudit" subtracts. Any other opKey adds.
        BigDecimal sign = "unaudit".equals(opKey) ? BigDecimal.ONE.negate() : BigDecimal.ONE;
        Map<Long, BigDecimal> qtyMap = new HashMap<>();
        Map<Long, BigDecimal> baseQtyMap = new HashMap<>();
        for (DynamicObject receipt : receipts) {
            for (DynamicObject row : receipt.getDynamicObjectCollection("materialentry")) {
                // A row with mainbillentryid 0 has no source list row and is skipped.
                long entryId = row.getLong("mainbillentryid");
                if (entryId != 0L) {
                    // Example: two rows for entry 7 with qty 3 and 2 under "unaudit" give -5,
                    // which is added once below.
                    qtyMap.merge(entryId, row.getBigDecimal("receiptqty").multiply(sign), BigDecimal::add);
                    baseQtyMap.merge(entryId, row.getBigDecimal("receiptbasicqty").multiply(sign), BigDecimal::add);
                }
            }
        }
        // Both maps always get the same keys, so checking one is enough. With no source rows,
        // nothing is loaded or saved.
        if (qtyMap.isEmpty()) {
            return;
        }
        DynamicObject[] lists = BusinessDataServiceHelper.load("scp_modulelist", "id,materialentry.reldeliverqty,materialentry.reldeliverbaseqty",
                new QFilter[] {new QFilter("materialentry.id", "in", qtyMap.keySet())});
        for (DynamicObject list : lists) {
            for (DynamicObject row : list.getDynamicObjectCollection("materialentry")) {
                Long entryId = row.getLong("id");
                if (qtyMap.containsKey(entryId)) {
                    // The delta is added to the stored value rather than recomputed. Running the
                    // same receipts through twice therefore counts them twice.
                    row.set("reldeliverqty", row.getBigDecimal("reldeliverqty").add(qtyMap.get(entryId)));
                    row.set("reldeliverbaseqty", row.getBigDecimal("reldeliverbaseqty").add(baseQtyMap.get(entryId)));
                }
            }
        }
        // All changed module lists are saved in one call.
        SaveServiceHelper.save(lists);
    }
}
