/*
 * Handles the audit of a module service receipt. Before the transaction, each receipt of type "0"
 * whose entry lines all have a zero difference quantity is set to auto-confirmed. Other receipts
 * keep their confirm status. At the end of the transaction, every audited receipt is passed to
 * PurModuleReceiptHelper under the "audit" action so the quantities are written back.
 */
package kd.scm.scp.opplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.util.PurModuleReceiptHelper;

/**
 * description: 模块服务回执单审核op
 *
 */
public final class ScpModulereceiptAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keys added here are loaded onto the data entities that reach the later events: diffqty,
        // cfmstatus and receipttype are read or set below, and the line ids and receipt quantities
        // are there for the write-back helper.
        e.getFieldKeys().add("materialentry.diffqty");
        e.getFieldKeys().add("cfmstatus");
        e.getFieldKeys().add("receipttype");
        e.getFieldKeys().add("materialentry.mainbillentryid");
        e.getFieldKeys().add("materialentry.receiptqty");
        e.getFieldKeys().add("materialentry.receiptbasicqty");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        String receipttype;
        boolean isHaveDiffQty;
        for (DynamicObject obj : objs) {
            receipttype = obj.getString("receipttype");
            // 回执类型为0时：所有行差异数量都为0则设为自动确认
            if ("0".equals(receipttype)) {
                // compareTo is used rather than equals, so 0.00 counts as zero: lines with diffqty
                // 0 and 0.00 give false and the receipt is auto-confirmed, while one line at 1.5
                // gives true. An empty entry collection also gives false.
                isHaveDiffQty = obj.getDynamicObjectCollection("materialentry")
                    .stream()
                    .anyMatch(dy -> dy.getBigDecimal("diffqty").compareTo(BigDecimal.ZERO) != 0);
                // 存在不等于0的行 保持原确认状态
                if (isHaveDiffQty) {
                    continue;
                }
                // 自动确认
                obj.set("cfmstatus", ConfirmStatusEnum.AUTOCONFIRM.getVal());
            }
        }
    }
  
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        // The "audit" key tells the helper which operation triggered the write-back; the unaudit
        // plugin calls the same helper with "unaudit".
        PurModuleReceiptHelper.writeBackModulereceiptSubQty("audit", objs);
    }
}
