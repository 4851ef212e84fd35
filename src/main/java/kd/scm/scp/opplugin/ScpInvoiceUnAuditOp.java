/*
 * Unaudit operation for supplier invoices. Before the transaction each valid invoice gets an empty
 * cfmstatus, and its billno loses a parenthesized marker, either the localized one or the literal
 * "Rejected". After the transaction, for the unaudit key only, invoice amounts and quantities are
 * written back with the delete op, the counterpart of the save op used when auditing.
 */
package kd.scm.scp.opplugin;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.util.invoice.ScpWriteBackUtil;

/**
 * 供应云发票反审核
 */
public class ScpInvoiceUnAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> filds = e.getFieldKeys();
        filds.add("cfmstatus");
        filds.add("billno");
        filds.add("entryentity1.qty1");
        filds.add("entryentity1.taxamount1");
        filds.add("entryentity1.poentryid1");
        filds.add("entryentity1.srcbilltype1");
        filds.add("entryentity1.srcentryid1");
        filds.add("entryentity1.actchecktaxamount");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        List<ExtendedDataEntity> dataEntitys = e.getValidExtDataEntities();
        String billNo = "";
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject data = dataEntity.getDataEntity();
            // The empty string clears the confirmation status that audit sets to A.
            data.set("cfmstatus", "");
            billNo = data.getString("billno");
            String suffix = ResManager.loadKDString("已打回","ScpInvoiceUnAuditOp_0","scm-scp-opplugin",new Object[0]);
            // Each check tests the bare word but removes it only inside parentheses. Both forms
            // are stripped in turn, so INV7(Rejected) becomes INV7.
            if (billNo.contains(suffix)) {
                billNo = billNo.replace("(" + suffix + ")", "");
            }
            if (billNo.contains("Rejected")) {
                billNo = billNo.replace("(Rejected)", "");
            }
            data.set("billno", billNo);
        }
    }
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        final DynamicObject[] invoiceObjects = e.getDataEntities();
        switch (operationKey) {
            // Other operation keys fall to default and write nothing back.
            case "unaudit": // 反审核
                // 发票核销写回
                ScpWriteBackUtil.writeBackInvoiceAmtAndQty(Arrays.asList(invoiceObjects), ScpWriteBackUtil.DEL_OP, ScpWriteBackUtil.UN_NEED_CLEAN_DATA);
                break;
            default:
                break;
        }
    }
}
