/*
 * Runs as the operation plugin for auditing a supplier delivery bill, working on each bill's
 * header and its "materialentry" rows. Before the transaction it marks the header and every row as
 * all-out-stock. When the transaction ends it takes the purchase-order entry ids from the bills,
 * reloads the matching orders and refreshes their confirm status. It then runs the post-audit data
 * handling. Last, it stores a mobile batch-receive link on each bill, saves the bills and fires
 * the "sendmsgtoperson" operation. The link must be saved before that operation is called.
 */
package kd.scm.scp.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.common.enums.LogisticsStatusEnum;
import kd.scm.common.util.OrderUtil;
import kd.scm.common.util.ParamConfigUtil;
import kd.scm.common.util.SaloutUtil;
import kd.scm.scp.business.ScpSalOutStockBillHelper;
import kd.scm.scp.business.ScpScDataHandleHelper;

public class ScpAcceptApplyAuditOp extends AbstractOperationServicePlugIn{
    private static Log log = LogFactory.getLog(ScpAcceptApplyAuditOp.class);

    private static final String ENTRYENTITY = "materialentry";

    private static final String QTY = "qty";
    private static final String BASICQTY = "basicqty";
    private static final String POBILLID = "pobillid";
    private static final String POENTRYID = "poentryid";
    private static final String PERSON = "person";

    /**
     * Read once, when the plugin instance is built, from the cached parameter config. It is handed
     * unchanged to the post-audit handler in endOperationTransaction.
     */
    private final Boolean scconsistencyservice = ParamConfigUtil
        .getCacheBooleanParamConfig("scconsistencyservice");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Any field the later steps read or write must be listed here, or it is not loaded onto
        // the data entities. That includes qcodeurl, logstatus and rowlogstatus. Keys are added
        // both with the "materialentry." prefix and as bare names.
        List<String> filds = e.getFieldKeys();
        filds.add("materialentry.qty");
        filds.add("materialentry.basicqty");
        filds.add("materialentry.pobillid");
        filds.add("materialentry.poentryid");
        filds.add("materialentry.sumreceiptqty");
        filds.add("materialentry.suminstockqty");
        filds.add("materialentry.material");
        filds.add("materialentry.pobillno");
        filds.add("materialentry.unit");
        filds.add("materialentry.basicunit");
        filds.add("materialentry.warehouse");
        filds.add("materialentry.trace");
        filds.add("materialentry.suplot");
        filds.add("materialentry.sumcheckqty");
        filds.add("materialentry.linetype");
        filds.add("person");
        filds.add("supplier");
        filds.add("billno");
        filds.add("cfmstatus");
        filds.add("logstatus");
        filds.add("rowlogstatus");
        filds.add("qcodeurl");
        filds.add("suplot");
        filds.add("lot");
        filds.add("org");
        filds.add("businesstype");
        filds.add("qty");
        filds.add("basicqty");
        filds.add("tarbilltype");

        // The helper supplies extra entry properties as map keys, and only those keys are
        // requested. An empty map adds nothing.
        Map<String, String> autoExtEntryPro = ScpSalOutStockBillHelper.assembleAutoExtEntryPro();
        if (!autoExtEntryPro.isEmpty()) {
            filds.addAll(autoExtEntryPro.keySet());
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            // The header and all material rows get the same all-out-stock value. This happens
            // before the transaction, so the status is written with the audit itself.
            bill.set("logstatus", LogisticsStatusEnum.ALLOUTSTOCK.getVal());

            DynamicObjectCollection dynamicObjectCollection = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : dynamicObjectCollection) {
                row.set("rowlogstatus", LogisticsStatusEnum.ALLOUTSTOCK.getVal());
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        // The map is keyed by purchase-order entry id. Its key set is copied into a new HashSet,
        // so the lookup below works on its own set of ids.
        Map<String, Object> poEntryId_QtyMap = SaloutUtil.getPoEntryIdQtyMap(e.getDataEntities());
        Set<String> poEntryPks = new HashSet<>(poEntryId_QtyMap.keySet());
        String selectFields = "billno,billstatus,logstatus,srctype,cfmstatus,materialentry.qty,materialentry.srcentryid,materialentry.srcbillid,materialentry.pobillid, materialentry.poentryid,"
            + "materialentry.suminstockretqty,materialentry.sumrecretqty,materialentry.sumoutstockqty,materialentry.sumreceiptqty,"
            + "materialentry.suminstockqty,materialentry.sumrefundqty,materialentry.entrystatus,materialentry.rowlogstatus,materialentry.linetype,"
            + "materialentry.taxamount,materialentry.sumapaccepttaxamount,materialentry.sumaccepttaxamount,materialentry.relateapaccepttaxamount";

        // Each listed field is fetched for the orders that own those entries, including the
        // return, receipt and accept amount fields that the status update may read.
        DynamicObject[] orders = OrderUtil.getOrdersByPoEntryIdS(selectFields, poEntryPks);

        // 更新订单确认状态
        OrderUtil.updateOrderCfmStatus(orders, new ArrayList<>(poEntryPks));

        DynamicObject[] objs = e.getDataEntities();

        // 执行审核后的数据处理
        ScpScDataHandleHelper.execSalOutStockAudit(objs, scconsistencyservice);

        // Runs only after the order status update and the audit data handling above.
        sendMsg(objs);
    }

    /**
     * 生成移动端批量收货链接，保存后发送消息给相关人员
     */
    private void sendMsg(DynamicObject[] objs) {
        /** 集成动态生成批量收货二维码 **/
        String domainContextUrl = UrlService.getDomainContextUrl();
        // Logs the base context URL that every generated link starts with.
        log.info(domainContextUrl);
        StringBuilder url = new StringBuilder();
        for (DynamicObject bill : objs) {
            // One builder is reused for all bills. Clearing it here keeps each bill's link from
            // being appended to the previous bill's link.
            url.setLength(0);
            Long id = bill.getLong("id");
            url.append(domainContextUrl);

            // Only one slash ever sits between the context URL and the page. With or without a
            // trailing slash, bill id 42 ends with "mobile.html?form=pur_batreceive_m&pkId=42".
            if (domainContextUrl.endsWith("/")) {
                url.append("mobile.html?form=pur_batreceive_m");
            } else {
                url.append("/mobile.html?form=pur_batreceive_m");
            }

            url.append('&').append("pkId=").append(id);
            // The account id is added only when the request context has one. Otherwise the link
            // carries only form and pkId.
            String accountId = RequestContext.get().getAccountId();
            if (accountId != null) {
                url.append('&').append("accountId=").append(accountId);
            }
            bill.set("qcodeurl", url.toString());
        }
        // Saves the qcodeurl values written above in one batch, before the message operation runs
        // on the same objects.
        SaveServiceHelper.save(objs);
        OperateOption option = OperateOption.create();
        // The option variable isStrict is set to "false" and passed to the "sendmsgtoperson"
        // operation of scp_accept_apply.
        option.setVariableValue("isStrict", "false");

        OperationServiceHelper.executeOperate("sendmsgtoperson", "scp_accept_apply", objs, option);
    }
}
