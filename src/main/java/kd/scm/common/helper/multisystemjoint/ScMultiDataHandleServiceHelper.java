/*
 * Runs a manual multi-system scene chosen by its code. The only code handled is
 * "manualdeletemoduleconsume", which deletes every scp_moduleconsume bill whose sub-entry
 * subsaloutid refers to one of the given delivery bills. Any other code throws
 * IllegalArgumentException carrying the code.
 */
package kd.scm.common.helper.multisystemjoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 多系统对接的手工场景处理：按场景编码执行对应的处理。
 */
public class ScMultiDataHandleServiceHelper {

    public static void executeManualSceneHandle(String sceneNumber, List<DynamicObject> data, Map<String, String> customParam) {
        if ("manualdeletemoduleconsume".equals(sceneNumber)) {
            deleteModuleConsume(data);
        } else {
            throw new IllegalArgumentException(sceneNumber);
        }
    }

    /**
     * 删除由这些发货单生成的组件消耗单（scp_moduleconsume 明细的 subsaloutid 为发货单id）。
     */
    private static void deleteModuleConsume(List<DynamicObject> bills) {
        List<String> saloutIds = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            // Primary keys are turned into strings before they go into the "in" filter on
            // subsaloutid.
            saloutIds.add(String.valueOf(bill.getPkValue()));
        }
        List<Object> consumeIds = new ArrayList<>(8);
        QFilter filter = new QFilter("materialentry.subentryentity.subsaloutid", "in", saloutIds);
        // One consumption bill may come back more than once, so the contains check keeps each id
        // only once before the delete.
        for (DynamicObject consume : QueryServiceHelper.query("scp_moduleconsume", "id", new QFilter[] {filter})) {
            if (!consumeIds.contains(consume.get("id"))) {
                consumeIds.add(consume.get("id"));
            }
        }
        // Skips the delete call entirely when no consumption bill matched.
        if (!consumeIds.isEmpty()) {
            DeleteServiceHelper.delete("scp_moduleconsume", consumeIds.toArray());
        }
    }
}
