/*
 * Refreshes the status of the purchase collaboration center after an order operation. The purchase
 * order link fields on each material line are requested together with the supplier, bill number
 * and log status. At the end of the transaction, all bills are passed to ScmcUtil.updateScmcStatus
 * along with the entry name materialentry.
 */
package kd.scm.scp.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.util.ScmcUtil;

/**
 * 订单操作后更新采购协同中心状态
 */
public class ScpOrderConfirmUpdateScmcPlugin extends AbstractOperationServicePlugIn {

    private static Log log = LogFactory.getLog(ScpOrderConfirmUpdateScmcPlugin.class);
    private static final String ENTRYENTITY = "materialentry";
    private static final String POBILLID = "pobillid";
    private static final String POENTRYID = "poentryid";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> filds = e.getFieldKeys();
        // The link fields are requested on materialentry, the same entry name the helper receives
        // below.
        filds.add("materialentry.pobillid");
        filds.add("materialentry.poentryid");
        filds.add("supplier");
        filds.add("billno");
        filds.add("logstatus");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();

        // Logged before the helper runs, so a failure inside the helper follows this line in the
        // log.
        log.info("@@@查询采购订单start");
        // 更新采购协同中心状态
        ScmcUtil.updateScmcStatus(objs, "materialentry");
    }

}
