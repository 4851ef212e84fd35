/*
 * Submit operation for supplier invoices. It runs the goods-line quantity check on all entities,
 * then writes back into each still-valid invoice its billno with the localized parenthesized
 * marker removed.
 */
package kd.scm.scp.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.util.invoice.PurInvoiceUtil;

/**
 * 供应云发票提交
 */

public class ScpInvoiceSubmitOp  extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> filds = e.getFieldKeys();
        filds.add("billno");
        e.getFieldKeys().add("entryentity1.linetype1");
        e.getFieldKeys().add("entryentity1.taxamount1");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject objs[] = e.getDataEntities();
        PurInvoiceUtil.checkGoodsLineQuantity(e, objs);
        List<ExtendedDataEntity> dataEntitys = e.getValidExtDataEntities();

        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject data = dataEntity.getDataEntity();
            data.set("billno",getNumberStr(data));
        }
    }
    private String getNumberStr(DynamicObject data){
        // A null bill number stays null and is set back as null.
        if(data.get("billno")==null){
            return null;
        }
        String billno = data.get("billno").toString();
        // The localized string already includes the parentheses, and replace removes every
        // occurrence: INV001 followed by the parenthesized marker becomes INV001. No English
        // variant is handled here.
        billno = billno.replace(ResManager.loadKDString("(已打回)","ScpInvoiceSubmitOp_0","scm-scp-opplugin",new Object[0]),"");
        return billno;
    }
}
