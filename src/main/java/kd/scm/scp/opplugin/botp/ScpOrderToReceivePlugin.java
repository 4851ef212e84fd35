/*
 * After conversion to scp_receive bills, copies the header settlement org onto each material row.
 * It then reports qty as changed on every row to one calculator, which is created once per call
 * and shared by all bills.
 */
package kd.scm.scp.opplugin.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;

/**
 * 从订单生成收货单的转换插件。
 */
public class ScpOrderToReceivePlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("scp_receive");
        ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();
        for (ExtendedDataEntity extendedDataEntity : entitys) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            Object settleOrg = dynamicObject.get("settleorg");
            DynamicObjectCollection dynamicObjects = dynamicObject.getDynamicObjectCollection("materialentry");
            for (DynamicObject dynamicObjectInner : dynamicObjects) {
                // Only a loaded DynamicObject is copied; a null header value leaves each row's
                // entrysettleorg as the conversion set it.
                if (settleOrg instanceof DynamicObject) {
                    dynamicObjectInner.set("entrysettleorg", settleOrg);
                }
            }
            // A bill with no rows skips the qty notifications, and processing moves on to the next
            // bill.
            if (dynamicObjects == null || dynamicObjects.isEmpty()) {
                continue;
            }
            for (int i = 0; i < dynamicObjects.size(); i++) {
                // Each row is reported by its index within materialentry.
                iCalDynamic.proChanged(dynamicObject, "materialentry", "qty", i);
            }
        }
    }
}
