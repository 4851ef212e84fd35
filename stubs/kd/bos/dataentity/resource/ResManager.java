package kd.bos.dataentity.resource;

import java.text.MessageFormat;

/** Stand-in for the platform (kd.bos): the given text, formatted with {0}... when values are passed. */
public class ResManager {

    /**
     * The key is ignored; the platform looks up localized text by it.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        Object[] plain = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            plain[i] = args[i] == null ? null : args[i].toString();
        }
        return MessageFormat.format(text, plain);
    }
}
