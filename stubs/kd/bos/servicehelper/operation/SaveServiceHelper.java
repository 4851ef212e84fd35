package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;

/** Stand-in for the platform (kd.bos): in-memory, only the members this project calls. */
public class SaveServiceHelper {

    /** Assigns ids (and row seq) to the bills and stores copies of them. */
    public static Object[] save(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DataStore.save(bill);
        }
        return bills;
    }

    public static void update(DynamicObject[] bills) {
        save(bills);
    }
}
