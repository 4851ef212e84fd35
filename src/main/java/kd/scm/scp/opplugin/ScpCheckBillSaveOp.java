/*
 * Runs as the save operation plugin for a check bill. Before the transaction it calculates the
 * unmatched amounts on each bill's "entryentity1" rows. When the transaction ends it writes the
 * bills back to their source bills in audit mode and adds their amounts and quantities to the
 * related invoices. The fields prepared here are the row quantities, discounts and tax amounts,
 * plus the currency, which those steps use.
 */
package kd.scm.scp.opplugin;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.util.BatchCheckUtil;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;
import kd.scm.common.util.invoice.RelateInvoiceWriteBackUtil;

/**
 * @Description 供应商对账单保存操作：计算分录未匹配金额，回写源单及关联发票
 *
 */
public class ScpCheckBillSaveOp extends AbstractOperationServicePlugIn {

    private static final String PUR_ENTRYENTITY = "entryentity1";
    private static final String PUR_ENTRYENTITY_SUFFIX = "1";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        
        e.getFieldKeys().add("entryentity1.qty1");
        e.getFieldKeys().add("entryentity1.srcbilltype1");
        e.getFieldKeys().add("entryentity1.srcentryid1");
        e.getFieldKeys().add("curr");
        e.getFieldKeys().add("entryentity1.discounttype1");
        e.getFieldKeys().add("entryentity1.dctrate1");
        e.getFieldKeys().add("entryentity1.dctamount1");
        e.getFieldKeys().add("entryentity1.actchecktaxamount");
        e.getFieldKeys().add("entryentity1.taxamount1");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] checkObjs = e.getDataEntities();

        // 回写源单
        BatchCheckUtil.writeBackSrcBill(checkObjs, PUR_ENTRYENTITY, PUR_ENTRYENTITY_SUFFIX, "audit", true);
        // 更新供应商对账单关联的发票的下推金额和数量
        RelateInvoiceWriteBackUtil.writeBackInvoiceAmtAndQty(Arrays.asList(checkObjs),
            RelateInvoiceWriteBackUtil.ADD_OP, "from_check_op");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        // 计算分录未匹配金额
        DynamicObject[] checkObjs = e.getDataEntities();
        // One calculator from the factory is reused for every bill in the batch.
        ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();
        for (DynamicObject checkObj : checkObjs) {
            // Both unmatched-value calculations run on entryentity1 before the transaction, so the
            // computed values are on the bills when they are saved.
            iCalDynamic.calEntryUnmatchAmt(checkObj, PUR_ENTRYENTITY);
            iCalDynamic.calEntryUnmatchAmount(checkObj, PUR_ENTRYENTITY);
        }

    }
}
