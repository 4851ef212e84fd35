/*
 * Handles the unaudit of a module service receipt. Before the transaction, each receipt is reset
 * to unconfirmed and the localized returned marker, in parentheses, is removed from its bill
 * number. At the end of the transaction, the receipts are passed to PurModuleReceiptHelper under
 * the "unaudit" action, the counterpart of the audit plugin's write-back.
 */
package kd.scm.scp.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.util.PurModuleReceiptHelper;

/**
 * description: 模块服务回执单反审核op
 *
 */
public final class ScpModulereceiptUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("materialentry.diffqty");
        e.getFieldKeys().add("cfmstatus");
        e.getFieldKeys().add("receipttype");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("materialentry.mainbillentryid");
        e.getFieldKeys().add("materialentry.receiptqty");
        e.getFieldKeys().add("materialentry.receiptbasicqty");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        for (DynamicObject obj : objs) {
            // The reset applies to every receipt, whatever its receipt type or current status, so
            // an auto-confirm set by the audit plugin is undone too.
            obj.set("cfmstatus", ConfirmStatusEnum.UNCONFIRM.getVal());
            // 去掉单据编码中的已打回标记
            String billNo = obj.getString("billno");
            // The marker is loaded as a localized resource with the Chinese text as its default,
            // so the match follows the resource text for the current language.
            String suffix =  ResManager.loadKDString("已打回","ScpModulereceiptUnAuditOp_0", "scm-scp-opplugin", new Object[0]);
            // The contains test is only a pre-check: a number holding the marker without
            // parentheses passes it but is left as is, and replace removes every bracketed
            // occurrence, e.g. A001(marker)(marker) becomes A001.
            if (billNo.contains(suffix)) {
                // Only the bracketed marker is removed, as one block.
                billNo = billNo.replace("(" + suffix + ")", "");
            }
            // Written for every bill; when no marker was found the same value is set back.
            obj.set("billno",billNo);

        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        PurModuleReceiptHelper.writeBackModulereceiptSubQty("unaudit", objs);
    }

}
