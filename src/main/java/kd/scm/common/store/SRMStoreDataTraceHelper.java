/*
 * Saves the given store bills unchanged in a single SaveServiceHelper call.
 */
package kd.scm.common.store;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 门店数据保存。
 */
public class SRMStoreDataTraceHelper {

    public static void saveStoreData(DynamicObject[] bills) {
        SaveServiceHelper.save(bills);
    }
}
