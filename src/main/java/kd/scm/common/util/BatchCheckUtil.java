/*
 * Recomputes quantities on bills that check statements (scp_check) point to: checked quantity on
 * source entries and purchase order entries, and matched quantity from audited checks only. Each
 * total is the sum of qty over check rows loaded from the database, so the results reflect what is
 * already saved. During a delete, the passed checks are left out through leavingIds. writeBackSrc
 * groups the referenced entry ids by source bill type, and loadChecks fetches the checks that
 * count. The target bills are then overwritten and saved.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 对账单回写源单和订单。各数量按库中已保存的对账单重算，不做加减，重复保存不会重复计入。
 */
public class BatchCheckUtil {

    /** 源单分录 */
    private static final String SRC_ENTRY = "billentry";

    /**
     * 重算对账单分录（entryKey，字段后缀 fieldSuffix）所指源单分录（srcbilltype、srcentryid）的已对账数量 checkqty：
     * 库中对账单指向该分录的行数量 qty 之和；opKey 为 delete 时不计传入的对账单。withPurOrder 时同时回写订单分录。
     */
    public static void writeBackSrcBill(DynamicObject[] checkBills, String entryKey, String fieldSuffix, String opKey,
        boolean withPurOrder) {
        // The source side counts checks in any status, and the result goes to checkqty.
        writeBackSrc(checkBills, entryKey, fieldSuffix, leavingIds(checkBills, opKey), false, "checkqty");
        if (withPurOrder) {
            writeBackPurOrder(checkBills, entryKey, fieldSuffix, opKey);
        }
    }

    /**
     * 重算订单分录（scp_order 的 materialentry，按 poentryid）的已对账数量 checkqty，规则同上。
     */
    public static void writeBackPurOrder(DynamicObject[] checkBills, String entryKey, String fieldSuffix, String opKey) {
        // For example, fieldSuffix "1" reads poentryid1 and qty1 from the check rows.
        String keyField = "poentryid" + fieldSuffix;
        Set<String> poEntryIds = OrderUtil.getEntryValues(checkBills, entryKey, keyField);
        // If no order entry is referenced, nothing is loaded or saved.
        if (poEntryIds.isEmpty()) {
            return;
        }
        Map<String, BigDecimal> qtyMap = new HashMap<>(16);
        // A check is found when any of its rows references one of the entries. Its rows are then
        // tested again, because one check can also hold rows for other entries.
        for (DynamicObject check : loadChecks(entryKey, keyField, poEntryIds, leavingIds(checkBills, opKey), false)) {
            for (DynamicObject row : check.getDynamicObjectCollection(entryKey)) {
                if (poEntryIds.contains(row.getString(keyField))) {
                    // Example: two check rows for entry "A" with qty 3 and 5 give A = 8, whatever
                    // checkqty held before.
                    qtyMap.merge(row.getString(keyField), row.getBigDecimal("qty" + fieldSuffix), BigDecimal::add);
                }
            }
        }
        // Only poentryid and checkqty are requested for the order entries. These are the fields
        // read and written below.
        DynamicObject[] orders = OrderUtil.getOrdersByPoEntryIdS("materialentry.poentryid,materialentry.checkqty", poEntryIds);
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                if (poEntryIds.contains(row.getString("poentryid"))) {
                    // An entry that no check row references any more, for example after its only
                    // check is deleted, is reset to zero.
                    row.set("checkqty", qtyMap.getOrDefault(row.getString("poentryid"), BigDecimal.ZERO));
                }
            }
        }
        SaveServiceHelper.save(orders);
    }

    /**
     * 重算对账明细（entryentity1）所指源单分录的已匹配数量 matchqty：已审核对账单指向该分录的行数量之和。
     */
    public static void writeBackSrcMatchQty(DynamicObject[] checks) {
        // Nothing is excluded and only checks whose billstatus is audit ("C") count. The rows are
        // read from entryentity1 with suffix "1", and the sum is written to matchqty.
        writeBackSrc(checks, "entryentity1", "1", Collections.<Long>emptySet(), true, "matchqty");
    }

    /**
     * Shared recompute: collects the source entry ids per source bill type, sums the qty of every
     * matching check row, and overwrites targetField on those source entries, with one save per
     * bill type.
     */
    private static void writeBackSrc(DynamicObject[] checkBills, String entryKey, String suffix, Set<Long> leaving,
        boolean audited, String targetField) {
        String keyField = "srcentryid" + suffix;
        Map<String, Set<Long>> srcEntryIds = new HashMap<>(4);
        for (DynamicObject bill : checkBills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                // A row with srcentryid 0 references no source entry and is skipped.
                if (row.getLong(keyField) != 0L) {
                    // The type comes from CheckUtils. A purchase inbound row under an outsourcing
                    // business type is therefore grouped under the outsourcing completion inbound
                    // bill.
                    srcEntryIds.computeIfAbsent(CheckUtils.getMatchSrcBillType(row, suffix), k -> new HashSet<>())
                        .add(row.getLong(keyField));
                }
            }
        }
        // Each source bill type costs one check load, one source load and one save.
        for (Map.Entry<String, Set<Long>> src : srcEntryIds.entrySet()) {
            Set<Long> ids = src.getValue();
            Map<Long, BigDecimal> qtyMap = new HashMap<>(16);
            for (DynamicObject check : loadChecks(entryKey, keyField, ids, leaving, audited)) {
                for (DynamicObject row : check.getDynamicObjectCollection(entryKey)) {
                    // Both the entry id and the resolved bill type must match, because the id set
                    // belongs to this one bill type.
                    if (ids.contains(row.getLong(keyField)) && src.getKey().equals(CheckUtils.getMatchSrcBillType(row, suffix))) {
                        qtyMap.merge(row.getLong(keyField), row.getBigDecimal("qty" + suffix), BigDecimal::add);
                    }
                }
            }
            // Every source bill type is read through the same entry key, billentry, and only the
            // target field is requested.
            DynamicObject[] srcBills = BusinessDataServiceHelper.load(src.getKey(), SRC_ENTRY + "." + targetField,
                new QFilter[] {new QFilter(SRC_ENTRY + ".id", "in", ids)});
            for (DynamicObject srcBill : srcBills) {
                for (DynamicObject row : srcBill.getDynamicObjectCollection(SRC_ENTRY)) {
                    if (ids.contains(row.getLong("id"))) {
                        // Example: entry 101, referenced by counted rows with qty 2 and 4, gets 6.
                        // An entry in ids with no counted row gets 0.
                        row.set(targetField, qtyMap.getOrDefault(row.getLong("id"), BigDecimal.ZERO));
                    }
                }
            }
            SaveServiceHelper.save(srcBills);
        }
    }

    /**
     * Only opKey "delete" (any letter case) fills the set with the passed check ids, so their
     * quantities drop out of the totals. Any other opKey returns an empty set.
     */
    private static Set<Long> leavingIds(DynamicObject[] checkBills, String opKey) {
        Set<Long> ids = new HashSet<>();
        if ("delete".equalsIgnoreCase(opKey)) {
            for (DynamicObject bill : checkBills) {
                ids.add(bill.getLong("id"));
            }
        }
        return ids;
    }

    private static DynamicObject[] loadChecks(String entryKey, String keyField, Collection<?> keys, Set<Long> leaving,
        boolean audited) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(entryKey + "." + keyField, "in", keys));
        // The not-in filter is added only when there are ids to leave out.
        if (!leaving.isEmpty()) {
            filters.add(new QFilter("id", "not in", leaving));
        }
        if (audited) {
            // Only audited checks count when audited is true. This is the matchqty path.
            filters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()));
        }
        return BusinessDataServiceHelper.load("scp_check", "id", filters.toArray(new QFilter[0]));
    }
}
