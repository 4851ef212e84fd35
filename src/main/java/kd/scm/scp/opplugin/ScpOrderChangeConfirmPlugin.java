/*
 * Confirms supplier-side purchase order change bills (scp_ordchange) for the agreeorderchange and
 * confirm operations. Before the transaction, bills still in submitted status are audited through
 * a nested operation, and the whole batch is cancelled if that audit fails. Then, depending on the
 * integration configuration, the plugin either writes the change data back to purchase orders and
 * may push it to an external system, or sends a confirm message through an API; any failure
 * cancels the operation with a message. At the end of the transaction it stamps the confirmer and
 * the date and saves. Afterwards it runs either the consistency-service handler or an update of
 * the linked purchase docking records.
 */
package kd.scm.scp.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.helper.scdatahandle.ScDataHandleServiceHelper;
import kd.scm.common.isc.util.ApiOperateUtil;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.common.util.ParamConfigUtil;
import kd.scm.scp.common.util.ScpOrderChangeUtil;

/**
 * description：采购订单变更单确认op
 *
 */
public class ScpOrderChangeConfirmPlugin extends AbstractOperationServicePlugIn {
    private static Log log = LogFactory.getLog(ScpOrderChangeConfirmPlugin.class);
    //记录是否开启一致性服务
    private final Boolean scconsistencyservice = ParamConfigUtil.getBooleanParamConfig("scconsistencyservice");

    /**
     * The same key is requested in onPreparePropertys and read for each bill in
     * sendMessageToK3Cloud to build the list of order numbers.
     */
    private static final String POBILLNO = "pobillno";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldsKeys = e.getFieldKeys();
        fieldsKeys.add(POBILLNO);
        fieldsKeys.add("materialentry.entrydelidate");
        fieldsKeys.add("materialentry.poentryid");
        fieldsKeys.add("pobillid");
        fieldsKeys.add("materialentry.qty");
        fieldsKeys.add("billstatus");
        e.setFieldKeys(fieldsKeys);
    }

    /**
     * Adds no validators of its own; in this plugin, problems are reported by cancelling the
     * operation in beforeExecuteOperationTransaction.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // One map is passed through writeBack into both ScpOrderChangeUtil calls, so the order
        // write-back and the later push share the same log status entries.
        Map<String, String> logStatusMap = new HashMap<>();

        String key = e.getOperationKey();
        DynamicObject[] orderChangeObjs = e.getDataEntities();
        // The entity name gates the branch below and also drives the select-field lists built in
        // writeBack.
        String entityType = this.billEntityType.getName();

        // 采购订单变更单确认
        if (("agreeorderchange".equalsIgnoreCase(key) || "confirm".equalsIgnoreCase(key))
                && entityType.equals("scp_ordchange")) {
            List<DynamicObject> submitObjList = new ArrayList<>();
            List<DynamicObject> auditObjList = new ArrayList<>();
            // Bills in any status other than submitted or audited go to neither list: they are not
            // audited here and are not used for the query in writeBack, although they are still
            // passed on as orderChangeObjs.
            for (DynamicObject orderChange : orderChangeObjs) {
                String billStatus = orderChange.getString("billstatus");
                if (BillStatusEnum.SUBMIT.getVal().equals(billStatus)) {
                    submitObjList.add(orderChange);
                } else if (BillStatusEnum.AUDIT.getVal().equals(billStatus)) {
                    auditObjList.add(orderChange);
                }
            }
            // 存在提交状态数据进行审核
            if (!submitObjList.isEmpty()) {
                List<Long> idList = DynamicObjectUtil.array2ListId(submitObjList.toArray(new DynamicObject[0]), null);
                OperateOption option = OperateOption.create();
                option.setVariableValue("isStrict", "false");
                // Only the submitted ids are audited, as a separate operation; bills that are
                // already audited are not touched.
                OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "scp_ordchange", idList.toArray(new Object[0]), option);

                // On failure, the whole batch is cancelled with the collected error text,
                // including bills that were already audited, and the isCancel check below skips
                // all further processing.
                if (!auditResult.isSuccess()) {
                    log.info("列表订单确认---->" + ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()));
                    e.setCancelMessage(ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()));
                    e.setCancel(true);
                }
            }

            // 变更单确认接口处理

            if (!e.isCancel()) {

                // With no CQ config: a config found by hasEASScmConfig, or an XK config with the
                // new logic off, leads to writeBack; an XK config with isNewChangeLogic true sends
                // only the message; any other combination does nothing. For example, with XK
                // configured and the parameter set to Y, no purchase order write-back happens
                // here.
                if (!ApiConfigUtil.hasCQScmConfig()) {
                    if (ApiConfigUtil.hasEASScmConfig() || (ApiConfigUtil.hasXKScmConfig() && !isNewChangeLogic())) {
                        writeBack(e, orderChangeObjs, entityType, auditObjList, submitObjList, logStatusMap);
                    } else if (ApiConfigUtil.hasXKScmConfig() && isNewChangeLogic()) {
                        // 发送订单变更确认消息给K3Cloud
                        sendMessageToK3Cloud(e, orderChangeObjs);
                    }
                }
            }
        }

    }

    /**
     * @Descripation 发送订单变更确认消息给K3Cloud
     * @return 无
     **/
    @SuppressWarnings("unchecked")
    private static void sendMessageToK3Cloud(BeforeOperationArgs e, DynamicObject[] orderChangeObjs) {
        // One purchase order number per change bill, in array order; numbers are repeated when
        // several change bills share a purchase order.
        List<String> poBillNoList = Arrays.stream(orderChangeObjs)
                .map(order -> order.getString(POBILLNO))
                .collect(Collectors.toList());

        Map<String, Object> param = new HashMap<>(16);
        Map<String, Object> dataMap = new HashMap<>(16);
        // The payload takes the shape {"data":{"billno":[...]}}.
        dataMap.put("billno", poBillNoList);
        param.put("data", dataMap);
        try {
            // A null or empty reply is treated as success and does not cancel the operation.
            String msg = ApiOperateUtil.doExec(param, null, "doOrderAlertConfirm2");
            if (null != msg && !msg.isEmpty()) {
                Map<String, Object> msgMap = (Map<String, Object>) JacksonJsonUtil.fromJson(msg, Map.class);
                Object status = msgMap.get("status");
                // Any status other than "200" after trimming cancels, and so does a missing
                // status; a numeric 200 passes because of toString. With no error key, the message
                // becomes the text "null".
                if (null == status || !status.toString().trim().equals("200")) {
                    String errorMsg = String.valueOf(msgMap.get("error"));
                    e.setCancelMessage(errorMsg);
                    e.setCancel(true);
                }
            }
        } catch (Exception exception) {
            // Exceptions, including a reply that fails to parse as JSON, cancel with the exception
            // message.
            e.setCancelMessage(exception.getMessage());
            e.setCancel(true);
        }
    }

    /**
     * True when a pur_updateparamconfig row has paramkey isNewChangeLogic and paramvalue Y; the
     * database is queried on every call, so up to twice per operation.
     */
    private static boolean isNewChangeLogic() {
        return QueryServiceHelper.exists("pur_updateparamconfig",
                new QFilter[]{
                        new QFilter("paramkey", "=", "isNewChangeLogic").and(
                                new QFilter("paramvalue", "=", "Y")
                        )
                });
    }

    private static void writeBack(BeforeOperationArgs e, DynamicObject[] orderChangeObjs, String entityType, List<DynamicObject> auditObjList, List<DynamicObject> submitObjList, Map<String, String> logStatusMap) {
        // 变更单单据体行
        log.info("数据包大小" + orderChangeObjs.length);
        // The header fields of the entity are listed first, then the materialentry fields are
        // appended, so the query returns the data of the change lines.
        String selectFields = DynamicObjectUtil.getSelectfields(entityType, true);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, entityType,
                "materialentry", true);

        //优先取已审核单据的主键，没有则取提交状态单据的主键
        List<Long> idList;
        // When both kinds exist, only the audited ids are queried; a batch holding only submitted
        // bills, which the nested audit above has just audited, is queried by those ids instead.
        idList = DynamicObjectUtil.array2ListId(auditObjList.toArray(new DynamicObject[0]), null);
        if (idList == null || idList.isEmpty()) {
            idList = DynamicObjectUtil.array2ListId(submitObjList.toArray(new DynamicObject[0]), null);
        }
        // The filter takes the shape {"id":{"in":[ids]}}, the form
        // ORMUtil.queryDynamicObjectCollection takes here.
        Map<String, Map<String, Object>> paramMap = new HashMap<>(1);
        Map<String, Object> idMap = new HashMap<>(1);
        idMap.put("in", idList);
        paramMap.put("id", idMap);
        //变更单体数据
        DynamicObjectCollection orderChangeCollection = ORMUtil.queryDynamicObjectCollection("scp_ordchange", selectFields, paramMap);

        //回写订单
        ScpOrderChangeUtil.writeBackPurOrderInfo(orderChangeObjs, orderChangeCollection, logStatusMap);

        // hasEASConfig is a separate check from hasEASScmConfig, so on the path with an XK config
        // and the old logic the push happens only when this config is present as well.
        if (ApiConfigUtil.hasEASConfig()) {
            // 变更单确认同步EAS
            sendMessageToEASAndXK(e, orderChangeObjs, entityType, logStatusMap);
        }
    }

    @SuppressWarnings("unchecked")
    private static void sendMessageToEASAndXK(BeforeOperationArgs e, DynamicObject[] orderChangeObjs, String entityType, Map<String, String> logStatusMap) {
        try {
            // The logStatusMap filled during the order write-back is handed on to the push.
            String msg = ScpOrderChangeUtil.poChangeConfirm2EAS(orderChangeObjs, entityType, logStatusMap);

            log.info("###confirm2Eas restult:" + msg);
            if (null != msg && !msg.isEmpty()) {
                Map<String, Object> msgMap = (Map<String, Object>) JacksonJsonUtil.fromJson(msg, Map.class);
                Object status = msgMap.get("status");
                // Unlike sendMessageToK3Cloud, only status "500" cancels: a reply with status 400,
                // or with no status, is logged above and the operation goes on.
                if (null == status || !status.toString().trim().equals("200")) {
                    if (null != status && status.toString().trim().equals("500")) {
                        String errorMsg = String.valueOf(msgMap.get("error"));
                        e.setCancelMessage(errorMsg);
                        e.setCancel(true);
                    }
                }
            }
        } catch (Exception exception) {
            // Any exception thrown by the push or by parsing its reply cancels the operation.
            e.setCancelMessage(exception.getMessage());
            e.setCancel(true);
        }
    }
    /**
     * 批量操作事务结束事件
     *
     * @param e
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Every bill in the batch gets the current user as confirmer and the server's current time
        // as confirm date.
        for (DynamicObject dynamicObject : e.getDataEntities()) {
            dynamicObject.set("cfm", RequestContext.get().getUserId());
            dynamicObject.set("cfmdate", TimeServiceHelper.now());
        }
        // Saves the whole batch in one call so the confirmer fields set above are persisted.
        SaveServiceHelper.save(e.getDataEntities());
    }

    /**
     * 批量操作事务结束后事件
     *
     * @param e
     */
    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // The flag is read once, when the plugin instance is created. When it is on, the
        // orderchangeconfirm handler runs and the docking-status update below is skipped.
        if(scconsistencyservice){
            ScDataHandleServiceHelper.executeHandle("orderchangeconfirm",e.getDataEntities());
        }else {
            List<Long> pkS = new ArrayList<>(e.getDataEntities().length);
            for (DynamicObject bill : e.getDataEntities()) {
                pkS.add(bill.getLong("id"));
            }
            // 更新采购对接信息表的变更确认状态
            if (!pkS.isEmpty()) {
                upChangeConfirmStatus(pkS);
            }
        }
    }

    // 标记采购对接信息表的变更确认状态
    private void upChangeConfirmStatus(List<Long> ids) {
        // The result maps source entity names to sets of bill ids; only the pm_xpurorderbill entry
        // is used below.
        Map<String, HashSet<Long>> map = BFTrackerServiceHelper.findSourceBills("pur_ordchange", ids.toArray(new Long[ids.size()]));
        // If there is no map or no pm_xpurorderbill entry, nothing is updated.
        Set<Long> idSet = map == null ? null : map.get("pm_xpurorderbill");// 采购对接信息表
        if (null != idSet) {
            Map params = new HashMap();
            params.put("ids", new ArrayList<>(idSet));
            params.put("status", "B"); // 采购订单变更确认中
            // The PmSupColService of app scmc, cloud pm, is called with a single map argument
            // holding the id list and the status code.
            DispatchServiceHelper.invokeBizService("scmc", "pm", "PmSupColService",
                    "upChangeConfirmStatus", new Object[]{params});
        }
    }
}
