package kd.bos.orm.util;

import java.util.Collection;

/** Stand-in for the platform (kd.bos): in-memory, only the members this project calls. */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> values) {
        return values == null || values.isEmpty();
    }
}
