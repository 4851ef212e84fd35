/*
 * Unconfirms a purchase order. ScpOrderUnConfirmValidator is registered for the operation. Before
 * the transaction, the header log status and the row log status of every material line are
 * cleared. At the end of the transaction, outbound-stock offset links are first removed through
 * ScpSalOutStockOffsetJointHelper, and related orders are then updated through
 * OrderUtil.updateMalOrderByOrder.
 */
package kd.scm.scp.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.util.OrderUtil;
import kd.scm.scp.business.ScpSalOutStockOffsetJointHelper;
import kd.scm.scp.opplugin.validator.ScpOrderUnConfirmValidator;

/**
 * description 采购订单反确认
 *
 */
public class ScpOrderUnConfirmOp extends AbstractOperationServicePlugIn {

    private static Log log = LogFactory.getLog(ScpOrderUnConfirmOp.class);

    /**
     * These keys are used only to request the purchase order link fields in onPreparePropertys.
     */
    private static final String POBILLID = "pobillid";
    private static final String POENTRYID = "poentryid";
    private static final String POBILLNO = "pobillno";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> filds = e.getFieldKeys();
        filds.add("logstatus");
        filds.add("rowlogstatus");
        filds.add("billno");
        filds.add("supplier");
        filds.add("person");
        filds.add("qty");
        filds.add(POBILLID);
        filds.add(POENTRYID);
        filds.add(POBILLNO);

        filds.add("srctype");
        filds.add("srcbillid");
        filds.add("srcentryid");

        // 累计数量
        filds.add("sumreceiptqty");
        filds.add("suminstockqty");
        filds.add("sumrecretqty");
        filds.add("suminstockretqty");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator is attached to this operation, so bills it rejects are kept from the steps
        // that follow.
        e.getValidators().add(new ScpOrderUnConfirmValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        int size = objs.length;
        for (int i = 0; i < size; i++) {
            // 清空确认日志信息
            objs[i].set("logstatus", "");
            DynamicObjectCollection dynamicObjectCollection = objs[i]
                    .getDynamicObjectCollection("materialentry");
            for (DynamicObject row : dynamicObjectCollection) {
                // Every line of materialentry is cleared, including lines that had no row log
                // status.
                row.set("rowlogstatus", "");
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // 取消关联出库单时的关联关系
        super.endOperationTransaction(e);
        // The offset links are removed before updateMalOrderByOrder runs, so the order update sees
        // bills that are no longer linked to the outbound documents.
        ScpSalOutStockOffsetJointHelper.executeOrderUnConfirm(e.getDataEntities());
        OrderUtil.updateMalOrderByOrder(e.getDataEntities());
    }

}
