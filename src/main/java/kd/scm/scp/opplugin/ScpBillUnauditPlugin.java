package kd.scm.scp.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.helper.multisystemjoint.ScMultiDataHandleServiceHelper;
import kd.scm.common.helper.scdatahandle.ScDataHandleResult;
import kd.scm.common.util.BussinessTypeUtils;
import kd.scm.scp.business.ScpOrderBillHelper;
import kd.scm.scp.business.ScpSalOutStockBillHelper;
import kd.scm.scp.business.ScpSalOutStockOffsetJointHelper;
import kd.scm.scp.opplugin.validator.ScpBillUnauditValidator;

/**
 * 反审核操作插件
 *
 */
public class ScpBillUnauditPlugin extends AbstractOperationServicePlugIn {

    private static final String ENTRYENTITY = "materialentry";

    private static final String QTY = "qty";
    private static final String BASICQTY = "basicqty";
    private static final String POBILLID = "pobillid";
    private static final String POENTRYID = "poentryid";


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> filds = e.getFieldKeys();

        filds.add(QTY);
        filds.add(BASICQTY);
        filds.add(POBILLID);
        filds.add(POENTRYID);
        filds.add("logstatus");
        filds.add("rowlogstatus");
        filds.add("autorecbillno");
        filds.add("billno");
        filds.add("businesstype");
        filds.add("dsentryid");
        filds.add("materialentry.material");
        filds.add("materialentry.unit");
        filds.add("materialentry.basicunit");
        filds.add("materialentry.linetype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // ScpBillUnauditValidator is added to the operation's validators for each unaudit.
        e.getValidators().add(new ScpBillUnauditValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        ScDataHandleResult scDataHandleResult = ScpSalOutStockOffsetJointHelper.executeUnAuditAutoDeleteBill(objs);
        if (!scDataHandleResult.isSuccess()) {
            e.setCancel(true);
            e.setCancelMessage(scDataHandleResult.getMessage());
        }

        for (DynamicObject bill : objs) {
            // 清空单头及分录的物流状态
            bill.set("logstatus", " ");

            DynamicObjectCollection dynamicObjectCollection = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : dynamicObjectCollection) {
                row.set("rowlogstatus", " ");
            }
        }

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Only calls the base implementation. No extra work happens at the start of the
        // transaction.
        super.beginOperationTransaction(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        // Builds a map from purchase-order entry id to basic quantity using the AUDIT status. That
        // map is then passed to the source order update with the same status.
        Map<String, BigDecimal> poEntryBasicQtyMap =
            ScpSalOutStockBillHelper.getPoEntryIdBasicQtyMap(e.getDataEntities(), BillStatusEnum.AUDIT);
        ScpOrderBillHelper.updateSrcOrderData(poEntryBasicQtyMap, BillStatusEnum.AUDIT);

        /** 反审核删除配置消耗 **/
        String consumeMoment = ScpSalOutStockBillHelper.getConsumeMoment();
        if ("saloutstock".equals(consumeMoment)) {
            // Collects only the bills whose business type passes the CP/OM business-type check.
            // The rest are ignored here.
            List<DynamicObject> dys = new ArrayList<>(8);
            for (DynamicObject bill : e.getDataEntities()) {
                DynamicObject businesstype = bill.getDynamicObject("businesstype");
                if (BussinessTypeUtils.checkIsCpOmBussinessType(businesstype)) {
                    dys.add(bill);
                }
            }

            // When no bill qualifies, the manual scene handler is never called.
            if (!CollectionUtils.isEmpty(dys)) {
                // The manual delete scene receives an empty custom parameter map, together with
                // the data built from the qualifying bills.
                Map<String, String> customParam = new HashMap<>(1);
                List<DynamicObject> dynamicObjects =
                    ScpSalOutStockBillHelper.buildDynamicObjectData(dys.toArray(new DynamicObject[0]));
                ScMultiDataHandleServiceHelper.executeManualSceneHandle("manualdeletemoduleconsume", dynamicObjects,
                    customParam);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        // Runs after the transaction, so the joint unaudit processing sees the committed unaudit.
        ScpSalOutStockOffsetJointHelper.executeSalOutUnAudit(objs);
    }

}
