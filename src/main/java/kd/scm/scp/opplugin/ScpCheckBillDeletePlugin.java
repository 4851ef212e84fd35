/*
 * Runs as the delete operation plugin for a check bill. During the transaction it reverses the
 * effects of the bills on other records, in a set order. It writes back the source bills and
 * purchase orders from the "entryentity1" rows. It then reverses the related invoice amounts and
 * quantities. Finally it refreshes order check data by purchase-order number for bills whose check
 * source is not "1".
 */
package kd.scm.scp.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.common.util.BatchCheckUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.check.OrderCheckUtil;
import kd.scm.common.util.invoice.RelateInvoiceWriteBackUtil;

/**
 * @Description 供应商对账单删除操作
 *
 */
public class ScpCheckBillDeletePlugin extends AbstractOperationServicePlugIn {

    private static final String SALES_ENTRYENTITY = "materialentry";
    private static final String PUR_ENTRYENTITY = "entryentity1";
    private static final String PUR_ENTRYENTITY_SUFFIX = "1";
    private static final String QTY = "qty";
    private static final String TAXAMOUNT = "taxamount";
    private static final String SRCBILLTYPE = "srcbilltype";
    private static final String SRCBILLID = "srcbillid";
    private static final String SRCENTRYID = "srcentryid";

    // 对账单来源
    private static final String CHECKSOURCE = "checksource";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> filds = e.getFieldKeys();
        filds.add(CHECKSOURCE);
        filds.add("materialentry.qty");
        filds.add("materialentry.taxamount");
        filds.add("materialentry.srcbilltype");
        filds.add("materialentry.srcbillid");
        filds.add("materialentry.srcentryid");
        
        filds.add("entryentity1.actchecktaxamount");
        filds.add("entryentity1.qty1");
        filds.add("entryentity1.taxamount1");
        filds.add("entryentity1.srcbilltype1");
        filds.add("entryentity1.srcbillid1");
        filds.add("entryentity1.srcentryid1");
        filds.add("entryentity1.pobillno1");
        filds.add("entryentity1.poentryid1");
        // pobillno1 is requested twice. The later code reads it from entryentity1.
        filds.add("entryentity1.pobillno1");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String key = e.getOperationKey();
        DynamicObject[] checkObjs = e.getDataEntities();
        // 删除
        if ("delete".equalsIgnoreCase(key)) {
            // With no bills, the operation is cancelled and nothing is written back.
            if (checkObjs.length == 0) {
                e.setCancelOperation(true);
                return;
            }
            // Passes entryentity1 with the suffix "1" so the helper reads fields such as
            // srcentryid1. The "delete" mode and the false flag differ from the save plugin, which
            // uses "audit" and true.
            BatchCheckUtil.writeBackSrcBill(checkObjs, PUR_ENTRYENTITY,
                PUR_ENTRYENTITY_SUFFIX, "delete", false);
            BatchCheckUtil.writeBackPurOrder(checkObjs, PUR_ENTRYENTITY,
                PUR_ENTRYENTITY_SUFFIX, "delete");
            // Uses DEL_OP with the "from_check_op" source, the removal counterpart of the ADD_OP
            // used when a check bill is saved.
            RelateInvoiceWriteBackUtil.writeBackInvoiceAmtAndQty(Arrays.asList(checkObjs),
                RelateInvoiceWriteBackUtil.DEL_OP, "from_check_op");
            // 来源不为1的对账单按订单号回写订单对账数据
            List<DynamicObject> checkObjList = new ArrayList<>();
            // Any source other than exactly "1" is kept, and that includes a null source. So with
            // sources "1", "2" and null, only the second and third bills go on to the order
            // update.
            for (DynamicObject checkObj : checkObjs) {
                String checkSource = checkObj.getString(CHECKSOURCE);
                if (!"1".equals(checkSource)) {
                    checkObjList.add(checkObj);
                }
            }
            // Gathers the pobillno1 values from the entryentity1 rows of the kept bills. The order
            // check data is then updated for those numbers with the current operation key.
            List<String> poBillNoList = DynamicObjectUtil.getProVal2List(checkObjList.toArray(new DynamicObject[0]),
                PUR_ENTRYENTITY, "pobillno1");
            OrderCheckUtil.updateOrderCheckDataByPoBillNo(poBillNoList, key);
        }
    }
}
