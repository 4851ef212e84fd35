package kd.bos.logging;

import java.util.logging.Logger;

/** Stand-in for the platform's logging: java.util.logging under the class name. */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message) {
                // Info goes to FINE, which java.util.logging's default INFO level hides.
                logger.fine(message);
            }

            @Override
            public void info(String format, Object... args) {
                logger.fine(format + " " + java.util.Arrays.toString(args));
            }

            @Override
            public void error(String message) {
                logger.severe(message);
            }
        };
    }
}
