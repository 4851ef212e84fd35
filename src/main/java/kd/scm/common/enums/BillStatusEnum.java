/*
 * Each bill status constant carries the single letter stored on the bill, which getVal returns.
 */
package kd.scm.common.enums;

/**
 * 单据状态。
 */
public enum BillStatusEnum {

    SUBMIT("B"), AUDIT("C"), CHANGED("E");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
