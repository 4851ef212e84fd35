/*
 * Submit operation for receipts that a buyer turned into supplier receipts. It adds a supplier lot
 * validator and, before the transaction, makes sure material rows have a receiving warehouse. It
 * first scans bills with srctype 1 and receipttype 0 for rows without recwarehouse. If any is
 * found, the helper fills warehouses by supplier for every bill in the batch, then all rows of all
 * bills are checked again, and the whole operation is cancelled at the first bill still missing
 * one.
 */
package kd.scm.scp.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.util.PurModuleReceiptHelper;
import kd.scm.scp.opplugin.validator.SupLotValidator;

/**
 * 采购员转供应商收货单提交Op.
 */
public final class ScpModuleReceiptSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("supplier");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("receipttype");
        e.getFieldKeys().add("srctype");
        e.getFieldKeys().add("materialentry.recwarehouse");
        e.getFieldKeys().add("materialentry.reclocation");
        e.getFieldKeys().add("materialentry.suplot");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SupLotValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // One flag covers the whole batch: a single missing warehouse on any qualifying bill
        // triggers the fill for all bills. If none is missing, nothing is filled or rechecked.
        Boolean isHaveRecwarehouse = true;
        for (DynamicObject dy : dataEntities) {
            // 来源是现存量调整
            String srctype = dy.getString("srctype");
            if ("1".equals(srctype)) {
                String receipttype = dy.getString("receipttype");
                // 入库类型是采购入库
                if ("0".equals(receipttype)) {
                    DynamicObjectCollection materialentrys = dy.getDynamicObjectCollection("materialentry");
                    for (DynamicObject materialentry : materialentrys) {
                        DynamicObject recwarehouse = materialentry.getDynamicObject("recwarehouse");
                        // The loop keeps going after a miss; the flag only records that at least
                        // one was found.
                        if (recwarehouse == null) {
                            isHaveRecwarehouse = false;
                        }
                    }
                }
            }
        }

        // All bills, not just the qualifying ones, go to the helper and to the recheck.
        List<DynamicObject> dys = Arrays.stream(dataEntities).collect(Collectors.toList());
        if (!isHaveRecwarehouse) {
            PurModuleReceiptHelper.setwarehousebysupplierid(dys);
            // The recheck covers every row of every bill regardless of srctype or receipttype, so
            // a bill of another type left without a warehouse also cancels the submit.
            for (DynamicObject dataEntity : dys) {
                Boolean isNewHaveRecwarehouse = true;
                DynamicObjectCollection materialentrys = dataEntity.getDynamicObjectCollection("materialentry");
                for (DynamicObject dy : materialentrys) {
                    Object recwarehouse = dy.get("recwarehouse");
                    if (recwarehouse == null) {
                        isNewHaveRecwarehouse = false;
                    }
                }
                if (!isNewHaveRecwarehouse) {
                    // The cancel and its message apply to the whole operation; return skips the
                    // remaining bills because the outcome is already set.
                    e.setCancel(true);
                    e.setCancelMessage(ResManager.loadKDString("收货仓库必输，请联系采购方维护此供应商的委外仓库。", "ScpModuleReceiptSubmitOp_0",
                            "scm-scp-opplugin", new Object[0]));
                    return;
                }
            }
        }
    }
}
