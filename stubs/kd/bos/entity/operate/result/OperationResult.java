package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ErrorLevel;

/** Stand-in for the platform (kd.bos): the outcome of an operation, with each message and its bill. */
public class OperationResult {

    private final List<IOperateInfo> infos = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();
    private String message;
    private boolean cancelled;

    public void addInfo(Object pk, String text, ErrorLevel level) {
        infos.add(new IOperateInfo() {
            @Override
            public String getMessage() {
                return text;
            }

            @Override
            public Object getPkValue() {
                return pk;
            }

            @Override
            public ErrorLevel getLevel() {
                return level;
            }

            @Override
            public String toString() {
                return pk + ": " + text;
            }
        });
    }

    /** Stops the operation with its message (a cancel or a failure). */
    public void cancel(String message) {
        this.cancelled = true;
        this.message = message;
        addInfo(null, message, ErrorLevel.Error);
    }

    public boolean isSuccess() {
        return !cancelled && infos.stream().noneMatch(i -> i.getLevel() == ErrorLevel.Error);
    }

    public String getMessage() {
        return message;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return infos;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
