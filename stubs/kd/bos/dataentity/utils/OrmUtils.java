package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the platform (kd.bos): in-memory, only the members this project calls. */
public class OrmUtils {

    /** A deep copy with no parent; clearPk drops the ids of the copy and its rows. */
    public static Object clone(Object obj, boolean onlyDbProperty, boolean clearPk) {
        DynamicObject source = (DynamicObject) obj;
        return source.copy(source.getDynamicObjectType(), clearPk);
    }
}
