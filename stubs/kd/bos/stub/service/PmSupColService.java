package kd.bos.stub.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in (not the platform): the purchase side's PmSupColService (scmc / pm), reached through
 * DispatchServiceHelper.invokeBizService("scmc", "pm", "PmSupColService", method, args). It works on the
 * purchase linking bills (pm_xpurorderbill) in the store.
 */
public class PmSupColService {

    /** params {"ids": List<Long>, "status": String}: sets changestatus of those pm_xpurorderbill bills. */
    @SuppressWarnings("unchecked")
    public void upChangeConfirmStatus(Map<String, Object> params) {
        List<Long> ids = (List<Long>) params.get("ids");
        DynamicObjectType type = BusinessDataServiceHelper.newDynamicObject("pm_xpurorderbill").getDynamicObjectType();
        DynamicObject[] bills = BusinessDataServiceHelper.load(ids.toArray(), type);
        for (DynamicObject bill : bills) {
            bill.set("changestatus", params.get("status"));
        }
        SaveServiceHelper.save(bills);
    }
}
