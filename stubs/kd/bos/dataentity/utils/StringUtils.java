package kd.bos.dataentity.utils;

/** Stand-in for the platform (kd.bos): in-memory, only the members this project calls. */
public class StringUtils {

    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static String join(Object[] values, String separator) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            joined.append(i == 0 ? "" : separator).append(values[i]);
        }
        return joined.toString();
    }
}
