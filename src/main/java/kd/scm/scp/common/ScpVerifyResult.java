/*
 * Holds the ids that failed a check together with one message; the collection is stored as given,
 * not copied, so the caller and the holder share it.
 */
package kd.scm.scp.common;

import java.util.Collection;

/**
 * 校验结果：不通过的分录id及提示。
 */
public class ScpVerifyResult {

    private final Collection<Long> data;
    private final String message;

    public ScpVerifyResult(Collection<Long> data, String message) {
        this.data = data;
        this.message = message;
    }

    public Collection<Long> getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
