/*
 * After the transaction of a delete operation, it passes each invoice entity in turn to the
 * invoice cloud helper for deletion; any other operation key does nothing.
 */
package kd.scm.scp.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.invcloud.InvoiceCloudHelper;

/**
 * 电子发票云删除.
 */
public class ScpInvoiceCloudDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] invoiceObjects = e.getDataEntities();
        switch (operationKey) {
            case "delete": // 删除
                // Entities are handled one at a time, so an exception thrown by the helper stops
                // the remaining deletions.
                for (DynamicObject dynamicObject : invoiceObjects) {
                    InvoiceCloudHelper.deleteInvoice(dynamicObject);
                }
                break;
            default:
                break;
        }
    }
}
