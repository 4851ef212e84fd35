/*
 * Each confirmation status constant carries the letter stored in cfmstatus, which getVal returns.
 */
package kd.scm.common.enums;

/**
 * 确认状态。
 */
public enum ConfirmStatusEnum {

    UNCONFIRM("A"), AUTOCONFIRM("E");

    private final String val;

    ConfirmStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
