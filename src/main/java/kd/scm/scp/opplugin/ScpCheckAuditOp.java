/*
 * Runs as the audit operation plugin for a purchase check bill. At the start of the transaction
 * each bill is set to unconfirmed, and the returned marker is removed from its number. When the
 * transaction ends the audited bills are reloaded by primary key, with the fields the handler
 * needs, and passed to the "purcheckaudit" data handling. Both the "materialentry" and
 * "entryentity1" row fields are requested so both entry sets are loaded.
 */
package kd.scm.scp.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.helper.scdatahandle.ScDataHandleServiceHelper;

/**
 * @Description 供应商对账单审核：置为未确认并去掉编号中的打回标记，随后执行对账单审核数据处理
 */
public class ScpCheckAuditOp extends AbstractOperationServicePlugIn {

    private static final String SALES_ENTRYENTITY = "materialentry";
    private static final String PUR_ENTRYENTITY = "entryentity1";
    private static final String PUR_ENTRYENTITY_SUFFIX = "1";
    private static final String QTY = "qty";
    private static final String TAXAMOUNT = "taxamount";
    private static final String SRCBILLTYPE = "srcbilltype";
    private static final String SRCBILLID = "srcbillid";
    private static final String SRCENTRYID = "srcentryid";
    

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The entryentity1 keys use the same names as the materialentry keys plus the suffix "1",
        // for example qty1 and taxamount1.
        List<String> filds = e.getFieldKeys();
        filds.add("cfmstatus");
        filds.add("materialentry.qty");
        filds.add("materialentry.taxamount");
        filds.add("materialentry.srcbilltype");
        filds.add("materialentry.srcbillid");
        filds.add("materialentry.srcentryid");
        
        filds.add("entryentity1.qty1");
        filds.add("entryentity1.taxamount1");
        filds.add("entryentity1.srcbilltype1");
        filds.add("entryentity1.srcbillid1");
        filds.add("entryentity1.srcentryid1");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 审核时置为未确认状态
        for (DynamicObject obj : e.getDataEntities()) {
            // Every audited bill is set to unconfirmed, whatever its earlier confirm status was.
            obj.set("cfmstatus", ConfirmStatusEnum.UNCONFIRM.getVal());
            // 去掉单据编号中的打回标记
            obj.set("billno", getNumberStr(obj));
        }
    }

    /**
     * Returns null when there is no bill number. Otherwise it removes every occurrence of the
     * localized marker. When the loaded text is the default "(已打回)", "CK-01(已打回)" becomes "CK-01",
     * and a number without the marker is returned unchanged.
     */
    private String getNumberStr(DynamicObject data) {
        if (data.get("billno") == null) {
            return null;
        }
        String billno = data.get("billno").toString();
        billno = billno
            .replace(ResManager.loadKDString("(已打回)", "ScpCheckAuditOp_0", "scm-scp-opplugin", new Object[0]), "");
        return billno;
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Collects the primary key of each audited bill to build an "id in" filter.
        ArrayList<Object> pkList = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            pkList.add(dataEntity.getPkValue());
        }
        QFilter filter = new QFilter("id", "in", pkList);
        String selectFields =
            "id,billno,billstatus,materialentry.poentryid,materialentry.srcbilltype,materialentry.srcbillid,materialentry.srcentryid";
        // Reloads the bills from pur_check so the handler gets fields such as billstatus and
        // materialentry.poentryid. Those fields are not in the prepared list.
        DynamicObject[] pur_checks = BusinessDataServiceHelper.load("pur_check", selectFields, filter.toArray());
        ScDataHandleServiceHelper.executeHandle("purcheckaudit", pur_checks);
    }
}
