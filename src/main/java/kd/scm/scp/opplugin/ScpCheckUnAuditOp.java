/*
 * Unaudit operation for supplier reconciliation bills. Before the transaction it blanks the
 * confirmation status and strips a parenthesized localized marker from each valid bill number.
 * After the transaction it reloads the same ids from pur_check with their material-entry source
 * links and passes them to the purcheckunaudit data handler.
 */
package kd.scm.scp.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.scdatahandle.ScDataHandleServiceHelper;

/**
 * 供应云对账单反审核Op.
 */
public class ScpCheckUnAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only the two header fields changed below are requested, because the data the handler
        // needs is loaded again after the transaction.
        List<String> filds = e.getFieldKeys();
        filds.add("cfmstatus");
        filds.add("billno");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        List<ExtendedDataEntity> extendObjs = e.getValidExtDataEntities();
        String billNo = "";
        for (ExtendedDataEntity extendedDataEntity : extendObjs) {
            DynamicObject obj = extendedDataEntity.getDataEntity();
            // The status is set to a single space character, not to an empty string.
            obj.set("cfmstatus", " ");
            billNo = obj.getString("billno");
            String suffix = ResManager.loadKDString("已打回","ScpCheckUnAuditOp_0","scm-scp-opplugin",new Object[0]);
            // The check looks for the bare marker, but the replace removes it only when it sits in
            // parentheses. A number like X(marker) becomes X, while a bare occurrence of the
            // marker stays.
            if (billNo.contains(suffix)) {
                billNo = billNo.replace("(" + suffix + ")", "");
            }
            obj.set("billno", billNo);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        ArrayList<Object> pkList = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            pkList.add(dataEntity.getPkValue());
        }
        // The filter is built from the primary keys of every entity in the operation.
        QFilter filter = new QFilter("id", "in", pkList);
        String selectFields = "id,billno,billstatus,materialentry.poentryid,materialentry.srcbilltype,materialentry.srcbillid,materialentry.srcentryid";
        DynamicObject[] pur_checks = BusinessDataServiceHelper.load("pur_check", selectFields, filter.toArray());
        ScDataHandleServiceHelper.executeHandle("purcheckunaudit", pur_checks);
    }
}
