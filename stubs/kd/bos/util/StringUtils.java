package kd.bos.util;

/** Stand-in for the platform (kd.bos): in-memory, only the members this project calls. */
public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
