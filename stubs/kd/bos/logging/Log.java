package kd.bos.logging;

/** Stand-in for the platform (kd.bos): in-memory, only the members this project calls. */
public interface Log {

    void info(String message);

    void info(String format, Object... args);

    void error(String message);
}
