/*
 * Holds the result of a data-handling step: a success flag and a message, both set once in the
 * constructor and only read afterwards.
 */
package kd.scm.common.helper.scdatahandle;

/**
 * 数据处理结果。
 */
public class ScDataHandleResult {

    private final boolean success;
    private final String message;

    public ScDataHandleResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
