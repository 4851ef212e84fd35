package kd.bos.servicehelper.operation;

import kd.bos.stub.DataStore;

/** Stand-in for the platform (kd.bos): in-memory, only the members this project calls. */
public class DeleteServiceHelper {

    public static int delete(String entity, Object[] pks) {
        for (Object pk : pks) {
            DataStore.delete(entity, pk);
        }
        return pks.length;
    }
}
