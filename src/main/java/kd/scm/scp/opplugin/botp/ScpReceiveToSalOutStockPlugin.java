package kd.scm.scp.opplugin.botp;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;

/**
 * Conversion plugin from a receipt to a sales outbound bill. It recalculates each entry's qty and
 * sets the header total to the sum of the entry quantities.
 */
public class ScpReceiveToSalOutStockPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("scp_saloutstock");
        ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();
        for (ExtendedDataEntity extendedDataEntity : entitys) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            // The total starts from zero, so it is the sum of the entry quantities. Example: entries
            // of 2 and 3 give 5, whatever sumqty was converted.
            BigDecimal sumQty = BigDecimal.ZERO;
            DynamicObjectCollection dynamicObjects = dynamicObject.getDynamicObjectCollection("materialentry");
            if(dynamicObjects != null && !dynamicObjects.isEmpty()){
                for (int i = 0; i < dynamicObjects.size(); i++) {
                    // Runs the qty change calculation for each row before summing, so the summed
                    // values are the recalculated ones.
                    iCalDynamic.proChanged(dynamicObject, "materialentry", "qty", i);
                }
                for (DynamicObject dynamicObjectInner : dynamicObjects) {
                    sumQty =  sumQty.add(dynamicObjectInner.getBigDecimal("qty"));
                }
                dynamicObject.set("sumqty", sumQty);
            }
        }
    }
    
    
    
    /**
     * Fills delidate with the current time and org with the request's org, only when they are
     * empty.
     */
    private void setDefaultValue(DynamicObject dynamicObject) {
        if (dynamicObject.get("delidate") == null) {
            dynamicObject.set("delidate", new Date());
        }
        if (dynamicObject.get("org") == null) {
            dynamicObject.set("org", RequestContext.get().getOrgId());
        }
    }
    
}
