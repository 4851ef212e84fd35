/*
 * Creates orders after a replenishment request is audited. The request's organization and supplier
 * are loaded, together with each entry line's material, units, quantities, delivery date and order
 * number. Once the audit transaction step is done, the bills are handed to the data-handling
 * service under the replenishreqcreateorder key.
 */
package kd.scm.scp.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.scm.common.helper.scdatahandle.ScDataHandleServiceHelper;

/**
 * 补货申请审核后生成订单
 *
 */
public class ScpReplenishreqAuditPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> filds = e.getFieldKeys();
        filds.add("id");
        filds.add("org");
        filds.add("supplier");
        filds.add("entryentity.material");
        filds.add("entryentity.material");
        filds.add("entryentity.unit");
        filds.add("entryentity.baseunit");
        filds.add("entryentity.qty");
        filds.add("entryentity.baseqty");
        filds.add("entryentity.deliverdate");
        filds.add("entryentity.ordernum");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Called after the audit's transaction step, with every bill the operation processed.
        ScDataHandleServiceHelper.executeHandle("replenishreqcreateorder",e.getDataEntities());
    }
}
