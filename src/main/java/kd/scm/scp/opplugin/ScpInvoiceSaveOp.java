/*
 * Save operation for supplier invoices. Before the transaction it runs the goods-line quantity
 * check on all entities, and after it writes invoice verified amounts and quantities back with the
 * add op, whatever the operation key is.
 */
package kd.scm.scp.opplugin;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.util.invoice.PurInvoiceUtil;
import kd.scm.common.util.invoice.RelateInvoiceWriteBackUtil;

/**
 * 供应云发票保存.
 */
public class ScpInvoiceSaveOp extends AbstractOperationServicePlugIn{

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These entryentity1 fields are loaded for the quantity check and the write-back.
        e.getFieldKeys().add("entryentity1.qty1");
        e.getFieldKeys().add("entryentity1.taxamount1");
        e.getFieldKeys().add("entryentity1.poentryid1");
        e.getFieldKeys().add("entryentity1.srcbilltype1");
        e.getFieldKeys().add("entryentity1.srcentryid1");
        e.getFieldKeys().add("entryentity1.linetype1");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject objs[] = e.getDataEntities();
        PurInvoiceUtil.checkGoodsLineQuantity(e, objs);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // No operation key is checked here, so the write-back runs for every operation this plugin
        // is bound to.
        final DynamicObject[] invoiceObjects = e.getDataEntities();
        // 写回发票核销金额和数量
        RelateInvoiceWriteBackUtil.writeBackInvoiceAmtAndQty(Arrays.asList(invoiceObjects), RelateInvoiceWriteBackUtil.ADD_OP, "from_invoice_op");
    }
}
