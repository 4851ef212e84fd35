/*
 * When invoices are deleted, it unlinks them from their reconciliation bills and writes back the
 * verified amounts. It collects the distinct checkbillno values of the deleted invoices and loads
 * the matching scp_check bills with their header and three entries. For each invoice that points
 * at a bill, it clears the invoice id from the materialentry and entryentity1 rows and removes the
 * invoice's row from entryentity2. Loaded bills are saved through the store-trace helper, and then
 * the invoice write-back runs with the delete op, even when no bill matched.
 */
package kd.scm.scp.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.ORMUtil;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.invoice.RelateInvoiceWriteBackUtil;

/**
 *  供应云发票删除, 清除对账单上的发票关联并写回
 */
public class ScpInvoiceDeleteOp extends AbstractOperationServicePlugIn{
    /**
     * Each entry key is paired with the suffix of its invoice id field: materialentry rows use
     * invoiceid and entryentity1 rows use invoiceid1.
     */
    private final static String SALES_ENTRY = "materialentry";
    private final static String SALES_ENTRY_SUFFIX = "";
    private final static String INSTOCK_ENTRY = "entryentity1";
    private final static String INSTOCK_ENTRY_SUFFIX = "1";
    /**
     * Each row of this entry is matched by its invoiceid2 field.
     */
    private final static String INVOICE_ENTRY = "entryentity2";
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("checkbillno");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("cfmstatus");
        e.getFieldKeys().add("invoiceid");
        e.getFieldKeys().add("entryentity1.qty1");
        e.getFieldKeys().add("entryentity1.srcbilltype1");
        e.getFieldKeys().add("entryentity1.srcentryid1");
        e.getFieldKeys().add("entryentity1.srcbillid1");
        e.getFieldKeys().add("entryentity1.actchecktaxamount");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject invoiceObjects[] = e.getDataEntities();
        switch (operationKey) {
            case "delete": {
                List<String> checkBillNoList = new ArrayList<>();
                for (DynamicObject invoiceBillObject : invoiceObjects) {
                    String checkBillNo = invoiceBillObject.getString("checkbillno");
                    // The list keeps each bill number once; because contains is a linear search,
                    // this step grows quadratically with the number of invoices.
                    if (!checkBillNoList.contains(checkBillNo)) {
                        checkBillNoList.add(checkBillNo);
                    }
                }
                DynamicObject[] checkObjs = getCheckBillByBillNo(checkBillNoList);
                // Every loaded bill is compared with every deleted invoice, so a bill linked to
                // several deleted invoices is cleaned of each of them.
                for (DynamicObject checkBill : checkObjs) {
                    String checkBillNo = checkBill.getString("billno");
                    for (DynamicObject invoiceBill : invoiceObjects) {
                        String checkNo = invoiceBill.getString("checkbillno");
                        if (checkBillNo.equals(checkNo)) {
                            String invoiceKey = invoiceBill.getString("invoiceid");
                            clearEntryInvoiceKey(checkBill, invoiceKey, SALES_ENTRY ,SALES_ENTRY_SUFFIX);
                            clearEntryInvoiceKey(checkBill, invoiceKey, INSTOCK_ENTRY ,INSTOCK_ENTRY_SUFFIX);
                            clearInvoiceEntry(checkBill, invoiceKey);
                        }
                    }
                }
                // All loaded bills are saved, changed or not; the save is skipped only when no
                // bill was found.
                if (checkObjs.length > 0) {
                    SRMStoreDataTraceHelper.saveStoreData(checkObjs);
                }
                // 发票核销写回
                RelateInvoiceWriteBackUtil.writeBackInvoiceAmtAndQty(Arrays.asList(invoiceObjects), RelateInvoiceWriteBackUtil.DEL_OP, "from_invoice_op");
                break;
            }
            default:
                break;
        }
    }

    private DynamicObject[] getCheckBillByBillNo(List<String> billNoList) {
        // Builds the condition billno in the given list, keyed by field name and then by operator.
        Map<String, Map<String, Object>> params = new HashMap<>(2);
        Map<String, Object> idMap = new HashMap<>(1);
        idMap.put("in", billNoList);
        params.put("billno", idMap);
        // The select list covers the header plus all three entries, so that the clear methods and
        // the save work on full entry rows.
        String selectfields = DynamicObjectUtil.getSelectfields("scp_check", false);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "scp_check", "materialentry", false);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "scp_check", "entryentity1", false);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "scp_check", "entryentity2", false);
        return ORMUtil.load("scp_check", selectfields, params);
    }

    private void clearEntryInvoiceKey(DynamicObject checkObject, String invoiceKey,
                                      String entryKey, String suffix) {
        DynamicObjectCollection entrys = checkObject.getDynamicObjectCollection(entryKey);
        for (DynamicObject entry : entrys) {
            String invoiceId = entry.getString("invoiceid" + suffix);
            // Rows of other invoices are skipped, and every row that carries this id is cleared,
            // not only the first.
            if (!invoiceKey.equals(invoiceId)) {
                continue;
            }
            entry.set("invoiceid" + suffix, null);
        }

    }

    private void clearInvoiceEntry(DynamicObject checkObject, String invoiceKey) {
        DynamicObjectCollection invoiceEntrys = checkObject.getDynamicObjectCollection(INVOICE_ENTRY);
        // A manual index tracks the position for remove(i), and the method returns right after
        // removing so the loop never continues over the changed collection. Only the first match
        // is removed: rows with invoiceid2 A, B, B and key B lose index 1 only.
        int i = 0;
        for (DynamicObject invoiceEntry : invoiceEntrys) {
            String invoiceId = invoiceEntry.getString("invoiceid2");
            if (invoiceKey.equals(invoiceId)) {
                invoiceEntrys.remove(i);
                return;
            }
            i++;
        }
    }
}
