/*
 * Rejects a purchase order. It loads the status, party and source-link fields and the cumulative
 * quantity fields onto the bills. After the transaction it passes the rejected bills to
 * OrderUtil.updateMalOrderByOrder, the same call the unconfirm plugin makes.
 */
package kd.scm.scp.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.util.OrderUtil;

/**
 * description 采购订单打回
 *
 */
public final class ScpOrderRejectOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> filds = e.getFieldKeys();
        filds.add("logstatus");
        filds.add("rowlogstatus");
        filds.add("billno");
        filds.add("supplier");
        filds.add("person");

        // These source type and source bill and entry ids, together with the cumulative quantities
        // below, are loaded for the order update that follows the transaction.
        filds.add("srctype");
        filds.add("srcbillid");
        filds.add("srcentryid");

        // 累计数量
        filds.add("sumreceiptqty");
        filds.add("suminstockqty");
        filds.add("sumrecretqty");
        filds.add("suminstockretqty");
        filds.add("cfmstatus");
    }
    
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        // Runs after the base class's end-of-transaction handling, with every bill of the
        // operation.
        OrderUtil.updateMalOrderByOrder(objs);
    }

}
