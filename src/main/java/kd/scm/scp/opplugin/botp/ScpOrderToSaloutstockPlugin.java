/*
 * Shapes the conversion of order entries into sales outbound bills. Row selection drops entries
 * with nothing left to ship and, unless the ignorechecksource option is "true", entries that
 * ScpOrderBillHelper rejects. The source query is widened with the entry id and quantities, and
 * afterGetSourceData overwrites each row's qty and basicqty with the still-available amounts
 * before mapping. After conversion every target bill gets its entry quantities recalculated and
 * its header defaults filled. Its settlement org is copied to its rows, and zero-quantity rows are
 * removed while its total is kept.
 */
package kd.scm.scp.opplugin.botp;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;
import kd.scm.scp.business.ScpAvailableStockBasicQtyHelper;
import kd.scm.scp.business.ScpOrderBillHelper;
import kd.scm.scp.common.ScpVerifyResult;

public class ScpOrderToSaloutstockPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(ScpOrderToSaloutstockPlugin.class);

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        // Default reason shown for filtered rows, meaning the bill has been fully shipped; it is
        // replaced below when the helper rejects entries.
        e.setCustFilterDesc(ResManager.loadKDString("单据已全部发货。", "ScpOrderToSaloutstockPlugin_0", "scm-scp-opplugin", new Object[0]));
        // A row qualifies when its limit exceeds the net shipped amount: saloutqtyup when
        // iscontrolqty is true, otherwise qty. Example: qty 10, relateoutstockqty 8, sumrefundqty
        // 1 and sumrejqty 1 give a net of 6, and 10 > 6 keeps the row.
        e.setCustFilterExpression(" ( ( materialentry.iscontrolqty=true and materialentry.saloutqtyup > ( materialentry.relateoutstockqty  - materialentry.sumrefundqty - materialentry.sumrejqty ) ) or ( materialentry.iscontrolqty=false and materialentry.qty > ( materialentry.relateoutstockqty  - materialentry.sumrefundqty - materialentry.sumrejqty ) ) ) ");

        // Same condition as a QFilter; it is appended at the end even when the expression text
        // above is replaced, so the quantity rule stays in the custom filter list.
        QFilter qFilter = QFilter
            .of("materialentry.iscontrolqty=true and materialentry.saloutqtyup > ( materialentry.relateoutstockqty - materialentry.sumrefundqty  - materialentry.sumrejqty )")
            .or(QFilter.of(
                "materialentry.iscontrolqty=false and materialentry.qty > ( materialentry.relateoutstockqty - materialentry.sumrefundqty  - materialentry.sumrejqty )"));

        OperateOptionPrivate option = (OperateOptionPrivate) this.getOption();
        Map<String, String> paramMap = option.getVariables();
        // A missing variable gives null, which the equals call treats as not "true", so the helper
        // check still runs.
        String checksource = paramMap.get("ignorechecksource");
        if (!"true".equals(checksource)) {
            ScpVerifyResult scpVerifyResult = ScpOrderBillHelper.verifyCanSalOutStock(e.getSelectedRows());
            Collection<Long> resultData = scpVerifyResult.getData();
            // Entry ids returned by the helper are excluded both by the expression text and by a
            // not-in QFilter, and the helper's message becomes the filter description.
            if (!resultData.isEmpty()) {
                logger.info("message:" + scpVerifyResult.getMessage() + "data:" + SerializationUtils.toJsonString(scpVerifyResult.getData()));
                e.setCustFilterDesc(scpVerifyResult.getMessage());
                e.setCustFilterExpression(
                    "materialentry.id not in (" + StringUtils.join(resultData.toArray(new Long[resultData.size()]), ",") + ")");
                QFilter canDel = new QFilter("materialentry.id", "not in", resultData);
                e.getCustQFilters().add(canDel);
            }
        }
        e.getCustQFilters().add(qFilter);
    }
    
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        // These fields must be requested here so afterGetSourceData can find them in
        // getFldProperties under the same keys.
        e.addSrcField("materialentry.id");
        e.addSrcField("qty");
        e.addSrcField("basicqty");
    }
    
    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        super.afterGetSourceData(e);
        Map<String, DynamicProperty> fldProperties = e.getFldProperties();
        DynamicProperty entryIdType = fldProperties.get("materialentry.id");
        DynamicProperty qty = fldProperties.get("qty");
        DynamicProperty basicQty = fldProperties.get("basicqty");
        
        List<DynamicObject> sourceRows = e.getSourceRows();
        // A set, so an entry seen twice is sent to the helper once.
        Collection<Long> orderEntryIds = new HashSet<Long>(1024);
        for (DynamicObject dynamicObject : sourceRows) {
            orderEntryIds.add(Long.parseLong(entryIdType.getValue(dynamicObject).toString()));
        }
        
        if (!orderEntryIds.isEmpty()) {
            Map<String, String> customParamMap = new HashMap<>(6);
            customParamMap.put("tgtbilltype", "scp_saloutstock");
            customParamMap.put("getvaluescene", "function");
            customParamMap.put("valueproperty", "relateoutstockbaseqty");
            // The result is keyed by entry id and holds "qty" and "basicqty" values; the
            // parameters tell the helper to measure against scp_saloutstock using
            // relateoutstockbaseqty.
            Map<Long, Map<String, BigDecimal>> orderAvailableDataMap = ScpAvailableStockBasicQtyHelper.assembleOrderAvailableBasicQty(orderEntryIds, customParamMap);
            for (DynamicObject dynamicObject : sourceRows) {
                Long entryId = Long.parseLong(entryIdType.getValue(dynamicObject).toString());
                Map<String, BigDecimal> availableQtyMap = orderAvailableDataMap.get(entryId);
                // Rows the helper returns nothing for keep the quantities read from the source.
                if (availableQtyMap != null) {
                    qty.setValue(dynamicObject, availableQtyMap.get("qty"));
                    basicQty.setValue(dynamicObject, availableQtyMap.get("basicqty"));
                }
            }
        }
    }
    
    @Override 
    public void afterConvert(AfterConvertEventArgs e) {

        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("scp_saloutstock");
        // Runs before zero rows are dropped, so the qty recalculation covers every converted row.
        setDefaultQty(entitys);
        
        // Looked up once and shared by all bills in this conversion.
        Object currentContacter = getCurrentContacter();
        
        for (ExtendedDataEntity extendedDataEntity : entitys) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            setDefaultValue(bill, currentContacter);
            Long settleOrg = bill.getLong("settleorg_id");// 结算组织
            // 保留删除零数量分录前的合计数量
            BigDecimal sumQty = bill.getBigDecimal("sumqty");
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : rows) {
                if (null != settleOrg) {
                    row.set("entrysettleorg", settleOrg);
                }
            }
            // compareTo matches zero at any scale, so 0 and 0.000 are both removed; example: rows
            // of 5, 0 and 0.000 leave only the row of 5.
            rows.removeIf(row -> row.getBigDecimal("qty").compareTo(BigDecimal.ZERO) == 0);

            bill.set("sumqty", sumQty);
        }
    }

    private void setDefaultQty(ExtendedDataEntity[] entitys) {
        // proChanged is called on the qty field for each row index, as if each quantity had just
        // been edited; bills with no entry rows are skipped.
        ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();
        for (ExtendedDataEntity extendedDataEntity : entitys) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            DynamicObjectCollection dynentrys = dynamicObject.getDynamicObjectCollection("materialentry");
            if(dynentrys != null && !dynentrys.isEmpty()){
                for (int i = 0; i < dynentrys.size(); i++) {
                    iCalDynamic.proChanged(dynamicObject, "materialentry", "qty", i);
                }
            }
        }
    }

    private void setDefaultValue(DynamicObject dynamicObject, Object currentContacter) {
        // Only empty fields are filled: org from the current request context, contacter from the
        // looked-up business person.
        if (dynamicObject.get("org") == null) {
            dynamicObject.set("org", RequestContext.get().getOrgId());
        }
        if (dynamicObject.get("contacter") == null) {
            dynamicObject.set("contacter_id", currentContacter);
        }
    }

    private Object getCurrentContacter() {
        // Matches business persons linked to the current user whose status is "C".
        QFilter qFilter = new QFilter("user", "=", UserServiceHelper.getCurrentUserId()).and(new QFilter("status", "=", "C"));
        DynamicObject[] operators = BusinessDataServiceHelper.load("scp_bizperson", "masterid,name,number", new QFilter[] {qFilter});
        if (operators != null && operators.length > 0) {
            // When several match, the primary key of the first loaded record is used.
            return operators[0].getPkValue();
        }
        // With no match, 0L is returned and setDefaultValue writes it as contacter_id.
        return 0L;
    }
    
}
