/*
 * Audit operation for supplier invoices. It runs the goods-line quantity check, marks each invoice
 * still valid after that check as confirmed with cfmstatus A, and after the transaction writes
 * invoice amounts and quantities back when the operation key is audit.
 */
package kd.scm.scp.opplugin;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.util.invoice.PurInvoiceUtil;
import kd.scm.common.util.invoice.ScpWriteBackUtil;

/**
 * 供应云发票审核
 */
public class ScpInvoiceAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> filds = e.getFieldKeys();
        filds.add("cfmstatus");
        filds.add("entryentity1.qty1");
        filds.add("entryentity1.taxamount1");
        filds.add("entryentity1.poentryid1");
        filds.add("entryentity1.srcbilltype1");
        filds.add("entryentity1.srcentryid1");
        filds.add("entryentity1.actchecktaxamount");
        // The line type and the entry fields above are loaded for the quantity check and the
        // write-back.
        e.getFieldKeys().add("entryentity1.linetype1");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject objs[] = e.getDataEntities();
        // The check gets the event args and all data entities. The status loop that follows walks
        // getValidExtDataEntities, so it marks only entities that are still valid at that point.
        PurInvoiceUtil.checkGoodsLineQuantity(e, objs);
        List<ExtendedDataEntity> dataEntitys = e.getValidExtDataEntities();

        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject data = dataEntity.getDataEntity();
            data.set("cfmstatus", "A");
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        final DynamicObject[] invoiceObjects = e.getDataEntities();
        switch (operationKey) {
            // Any other operation key falls to default and writes nothing back.
            case "audit": // 审核
                // 发票核销写回
                ScpWriteBackUtil.writeBackInvoiceAmtAndQty(Arrays.asList(invoiceObjects), ScpWriteBackUtil.SAVE_OP,
                        ScpWriteBackUtil.UN_NEED_CLEAN_DATA);
                break;
            default:
                break;
        }
    }
}
