package kd.bos.entity.validate;

/** Stand-in for the platform (kd.bos): in-memory, only the members this project calls. */
public enum ErrorLevel {
    Error, Warning
}
