/*
 * Turns purchase order rows into acceptance application bills. The row conditions let a row
 * through when it is flagged ispresent or still has tax amount left to accept. After conversion,
 * each row's taxamount is first reset to the amount still acceptable against its loaded pur_order
 * entry, and the bill totals are recalculated. Each bill then gets a default org and contacter,
 * and its rows receive the header settlement org. The splitstrategy variable decides whether rows
 * are cloned per delivery plan (splitrow) or edited in place (splitbill), using values from the
 * operation's variables. The last promise date applied becomes the header delidate.
 */
package kd.scm.scp.opplugin.botp;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;

/**
 * 从订单生成验收申请单，实现下推规则，分单规则。
 */
public class ScpOrderToAcceptApplyPlugin extends AbstractConvertPlugIn {
    private static Log logger = LogFactory.getLog(ScpOrderToAcceptApplyPlugin.class);
    /**
     * One calculator per plugin instance, shared by all bills in setDefaultTaxAmount.
     */
    private ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        e.setCustFilterDesc(ResManager.loadKDString("单据已全部申请验收。", "ScpOrderToAcceptApplyPlugin_0", "scm-scp-opplugin",
            new Object[0]));
        StringBuilder sb = new StringBuilder();
        sb.append(" ( materialentry.ispresent=true or ( materialentry.iscontrolamountup=true and materialentry.amountup >");
        sb.append(" ( materialentry.relateapaccepttaxamount ) ) or ( materialentry.iscontrolamountup=false and materialentry.taxamount >");
        sb.append(" ( materialentry.relateapaccepttaxamount) ) ) ");
        e.setCustFilterExpression(sb.toString());
        // Same rule as the expression string. Without cap control, taxamount 500 and
        // relateapaccepttaxamount 500 leave the row out, while an ispresent row always passes.
        QFilter qFilter =
            QFilter.of("materialentry.iscontrolamountup=true and materialentry.amountup > ( materialentry.relateapaccepttaxamount)")
                .or(QFilter
                    .of("materialentry.iscontrolamountup=false and materialentry.taxamount > ( materialentry.relateapaccepttaxamount)"))
                .or(QFilter.of("materialentry.ispresent=true"));
        e.getCustQFilters().add(qFilter);
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        // 拆行处理
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();

        OperateOptionPrivate option = (OperateOptionPrivate)getOption();
        Map<String, String> paramMap = option.getVariables();
        // Only scp_accept_apply bills are processed, and their tax amounts are reset before any
        // splitting, so clones copy the adjusted taxamount.
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("scp_accept_apply");
        // 设置含税金额默认值
        setDefaultTaxAmount(entitys);
        // 拆分策略，拆行、拆单
        String splitStrategy = paramMap.get("splitstrategy");
        // 当前跟进人
        Object currentContacter = getCurrentContacter();
        // Rows are handled per bill, so seq numbering and the promise date carried to the header
        // start over for each bill.
        for (ExtendedDataEntity extendedDataEntity : entitys) {

            DynamicObject bill = extendedDataEntity.getDataEntity();

            //为单据主单据体设置默认值
            //设置默认值
            setDefaultValue(bill, currentContacter);

            // Copied to every row before any split, so each clone inherits the same
            // entrysettleorg.
            Long settleOrg = bill.getLong("settleorg_id");
            Date unionpromisedate = null;
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
            DynamicObjectType rowDynamicObjectType = rows.getDynamicObjectType();
            DynamicObjectCollection splitBillEntrys = new DynamicObjectCollection();
            long seq = 1;
            for (DynamicObject row : rows) {

                // 设置结算组织
                if (null != settleOrg) {
                    row.set("entrysettleorg", settleOrg);
                }

                String srcentryid = row.getString("srcentryid");
                // Here the variable named by the row's srcentryid holds a JSON list of maps, one
                // per delivery plan, and each map yields one clone. For example, two maps for
                // srcentryid 5 give two rows numbered seq 1 and 2, with fields read from keys such
                // as qty_5.
                if ("splitrow".equalsIgnoreCase(splitStrategy)) { // 拆行，一行记录对应一个交货计划。
                    String entryParamStr = paramMap.get(srcentryid);
                    @SuppressWarnings("unchecked")
                    List<Map<String, String>> entryParamList = SerializationUtils.fromJsonString(entryParamStr, List.class);
                    for (Map<String, String> rowData : entryParamList) {
                        DynamicObject splitEntry = (DynamicObject)OrmUtils.clone(row, false, true);
                        // clone不会带Parent。
                        splitEntry.setParent(row.getParent());
                        setRowPro(rowData, rowDynamicObjectType, splitEntry);
                        // Every clone overwrites this, so the header ends with the promise date of
                        // the last clone across all rows; if that date is null, delidate stays
                        // unchanged.
                        unionpromisedate = splitEntry.getDate("promisedate");
                        // seq runs across all source rows of the bill, so clones of the second row
                        // continue numbering after those of the first.
                        splitEntry.set("seq", seq);
                        splitBillEntrys.add(splitEntry);
                        seq++;
                    }
                } else if ("splitbill".equalsIgnoreCase(splitStrategy)) { // 拆单
                    // In splitbill mode the whole variable map is passed, and the srcentryid
                    // suffix picks this row's values from it.
                    setRowPro(paramMap, rowDynamicObjectType, row);
                    unionpromisedate = row.getDate("promisedate");
                }
            }
            // If no clones were made, for example because every list was empty, the original rows
            // are kept rather than emptying the bill.
            if ("splitrow".equalsIgnoreCase(splitStrategy) && !splitBillEntrys.isEmpty()) {
                bill.set("materialentry", splitBillEntrys);
            }
            // 设置交货日期日期，判断逻辑。
            if (unionpromisedate != null) {
                bill.set("delidate", unionpromisedate);
            }
        }
    }

    /**
     * 设置含税金额计算逻辑。
     * 
     * @param entitys
     */
    private void setDefaultTaxAmount(ExtendedDataEntity[] entitys) {
        // Keyed by poentryid across all bills; if two rows share a poentryid, only the last one
        // collected is updated.
        Map<String, DynamicObject> poentryMap = new HashMap<String, DynamicObject>(16);
        for (ExtendedDataEntity extendedDataEntity : entitys) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            DynamicObjectCollection dynamicObjects = dynamicObject.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : dynamicObjects) {
                String poentryid = entry.getString("poentryid");
                if (StringUtils.isNotEmpty(poentryid)) {
                    poentryMap.put(poentryid, entry);
                }
            }
        }
        // With no linked order entries, neither the order load nor the recalculation below runs.
        if (poentryMap.isEmpty()) {
            return;
        }
        StringBuilder selectSb = new StringBuilder();
        selectSb.append("id,materialentry.pobillid,materialentry.poentryid,materialentry.id")
            .append(",materialentry.taxamount,materialentry.sumapaccepttaxamount,materialentry.relateapaccepttaxamount,materialentry.amountup")
            .append(",materialentry.iscontrolamountup");
        // Loads only the order fields needed to work out the acceptable amount, for every order
        // holding one of the collected entry ids.
        DynamicObject[] poDyns = BusinessDataServiceHelper.load("pur_order", selectSb.toString(),
            new QFilter[] {new QFilter("materialentry.poentryid", "in", poentryMap.keySet())});
        for (DynamicObject dyn : poDyns) {
            for (DynamicObject entry : dyn.getDynamicObjectCollection("materialentry")) {
                String poentryid = entry.getString("poentryid");
                // Order entries that are not among the converted rows are skipped.
                if (StringUtils.isNotEmpty(poentryid) && poentryMap.containsKey(poentryid)) {
                    // 启用金额上限控制时，以金额上限计算可验收金额
                    BigDecimal taxamount = entry.getBoolean("iscontrolamountup") ? entry.getBigDecimal("amountup")
                        : entry.getBigDecimal("taxamount");
                    BigDecimal sumapaccepttaxamount = entry.getBigDecimal("sumapaccepttaxamount");
                    // 关联应付金额
                    BigDecimal relateapaccepttaxamount = entry.getBigDecimal("relateapaccepttaxamount");
                    // 计算可验收金额算法
                    BigDecimal newAmount = taxamount.subtract(relateapaccepttaxamount);
                    // Worked case: base 1000, relateapaccepttaxamount 300 and sumapaccepttaxamount
                    // 400 give 700 and 600, and the smaller value, 600, is kept. If
                    // sumapaccepttaxamount were 1200, the result would be -200, which is raised to
                    // zero below.
                    BigDecimal acceptAmount = taxamount.subtract(sumapaccepttaxamount);
                    // If the related amount is negative, the result would exceed the cap; this
                    // caps it.
                    if (newAmount.compareTo(taxamount) > 0) {
                        newAmount = taxamount;
                    }
                    // The amount may not exceed what remains after the summed accepted amount.
                    if (newAmount.compareTo(acceptAmount) > 0) {
                        newAmount = acceptAmount;
                    }
                    if (newAmount.compareTo(BigDecimal.ZERO) < 0) {
                        newAmount = BigDecimal.ZERO;
                    }
                    // Written to the converted row that carries this poentryid.
                    poentryMap.get(poentryid).set("taxamount", newAmount);
                }
            }
        }
        for (ExtendedDataEntity extendedDataEntity : entitys) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            DynamicObjectCollection dynentrys = dynamicObject.getDynamicObjectCollection("materialentry");
            if (dynentrys == null || dynentrys.isEmpty()) {
                continue;
            }
            for (int i = 0; i < dynentrys.size(); i++) {
                // Every row of every bill is reported, not only those whose taxamount was reset;
                // calSum follows once all rows of the bill are reported.
                this.iCalDynamic.proChanged(dynamicObject, "materialentry", "taxamount", i);
            }
            // 执行重算。
            this.iCalDynamic.calSum(dynamicObject, "materialentry");
        }
    }

    /**
     * 设置默认值
     *
     * @param dynamicObject
     * @param currentContacter
     */
    private void setDefaultValue(DynamicObject dynamicObject, Object currentContacter) {
        // 设置组织默认值
        if (dynamicObject.get("org") == null) {
            // Falls back to the org of the current request when the converted bill has none.
            dynamicObject.set("org", RequestContext.get().getOrgId());
        }
        // 设置跟进人默认值
        if (dynamicObject.get("contacter") == null) {
            // Receives the scp_bizperson id found for the current user, or 0L when there is none.
            dynamicObject.set("contacter_id", currentContacter);
        }
    }

    /**
     * 找到当前人员对应的跟进人。
     *
     * @return 跟进人ID。
     */
    private Object getCurrentContacter() {
        // Matches bizperson records linked to the current user with status C.
        QFilter qFilter =
            new QFilter("user", "=", UserServiceHelper.getCurrentUserId()).and(new QFilter("status", "=", "C"));
        DynamicObject[] operators =
            BusinessDataServiceHelper.load("scp_bizperson", "masterid,name,number", new QFilter[] {qFilter});
        if (operators != null && operators.length > 0) {
            // If several records match, the first one returned is used.
            return operators[0].getPkValue();
        }
        return 0L;
    }

    /**
     * 设置拆行时，验收申请单行属性。
     *
     * @param paramMap
     * @param dynamicObjectType
     * @param row
     */
    private void setRowPro(Map<String, String> paramMap, DynamicObjectType dynamicObjectType, DynamicObject row) {
        // Every value is looked up under a key suffixed with this srcentryid, such as qty_5 for
        // srcentryid 5, so one map can hold values for many rows.
        String srcentryid = row.getString("srcentryid");
        DynamicProperty qtyPro = dynamicObjectType.getProperty("qty");
        DynamicProperty basicqtyPro = dynamicObjectType.getProperty("basicqty");
        DynamicProperty entrydelidatePro = dynamicObjectType.getProperty("entrydelidate");
        DynamicProperty promisedatePro = dynamicObjectType.getProperty("promisedate");
        DynamicProperty warehousePro = dynamicObjectType.getProperty("warehouse_id");
        DynamicProperty deliaddrPro = dynamicObjectType.getProperty("deliaddr");
        DynamicProperty dsbillidPro = dynamicObjectType.getProperty("dsbillid");
        DynamicProperty dsentryidPro = dynamicObjectType.getProperty("dsentryid");
        DynamicProperty dsbillnoPro = dynamicObjectType.getProperty("dsbillno");
        // The three ds fields are set only from non-empty values.
        String dsBillId = paramMap.get("billid_" + srcentryid);
        if (dsBillId != null && !dsBillId.isEmpty()) {
            dsbillidPro.setValue(row, dsBillId);
        }
        String dsBillNo = paramMap.get("billno_" + srcentryid);
        if (dsBillNo != null && !dsBillNo.isEmpty()) {
            dsbillnoPro.setValue(row, dsBillNo);
        }
        String dsEntryId = paramMap.get("entryid_" + srcentryid);
        if (dsEntryId != null && !dsEntryId.isEmpty()) {
            dsentryidPro.setValue(row, dsEntryId);
        }
        String promiseQty = paramMap.get("qty_" + srcentryid);
        // Only null is checked here, so an empty or non-numeric string makes the BigDecimal
        // constructor throw NumberFormatException.
        if (promiseQty != null) {
            qtyPro.setValue(row, new BigDecimal(promiseQty));
        }
        String promiseBasicQty = paramMap.get("basicqty_" + srcentryid);
        if (promiseBasicQty != null) {
            basicqtyPro.setValue(row, new BigDecimal(promiseBasicQty));
        }
        String promisedateString = paramMap.get("promisedate_" + srcentryid);
        // Blank dates are skipped; any other value must match the pattern yyyy-MM-dd HH:mm:ss
        // given to DateUtil.string2date.
        if (promisedateString != null && !promisedateString.trim().isEmpty()) {
            Date promisedate = DateUtil.string2date(promisedateString, "yyyy-MM-dd HH:mm:ss");
            promisedatePro.setValue(row, promisedate);
        }
        String deliverydate = paramMap.get("deliverydate_" + srcentryid);
        if (deliverydate != null && !deliverydate.trim().isEmpty()) {
            Date deliverydateD = DateUtil.string2date(deliverydate, "yyyy-MM-dd HH:mm:ss");
            entrydelidatePro.setValue(row, deliverydateD);
        }
        String warehouse = paramMap.get("warehouse_" + srcentryid);
        if (warehouse != null && !warehouse.isEmpty()) {
            // The warehouse value must be a numeric id; otherwise Long.valueOf throws
            // NumberFormatException.
            warehousePro.setValue(row, Long.valueOf(warehouse));
        }
        String deliaddr = paramMap.get("deliaddr_" + srcentryid);
        if (deliaddr != null && !deliaddr.isEmpty()) {
            deliaddrPro.setValue(row, deliaddr);
        }
    }
}
