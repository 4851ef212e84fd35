/*
 * Each logistics status constant pairs the stored letter with a display label, and fromVal maps a
 * letter back to its constant.
 */
package kd.scm.common.enums;

/**
 * 物流状态，值即单据与分录上保存的字母。
 */
public enum LogisticsStatusEnum {

    CONFIRM("A", "待发货"), PARTOUTSTOCK("B", "部分发货"), ALLOUTSTOCK("C", "全部发货"),
    PARTRECEIVE("D", "部分收货"), ALLRECEIVE("E", "全部收货"),
    PARTINSTOCK("F", "部分入库"), ALLINSTOCK("G", "全部入库"), REFUSE("H", "拒收");

    private final String val;
    private final String name;

    LogisticsStatusEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }

    /**
     * Scans every constant for an equal letter and returns null for an unknown or null letter. It
     * is an instance method, so it is called through a constant: CONFIRM.fromVal("E") returns
     * ALLRECEIVE.
     */
    public LogisticsStatusEnum fromVal(String val) {
        for (LogisticsStatusEnum status : values()) {
            if (status.val.equals(val)) {
                return status;
            }
        }
        return null;
    }
}
