/*
 * Resolves which source bill type a check detail row refers to, and holds the two inbound bill
 * type numbers used for that.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 对账工具。
 */
public class CheckUtils {

    /** 采购入库单 */
    public static final String PUR_INSTOCK = "im_purinbill";
    /** 委外完工入库单 */
    public static final String OM_CMPL_INSTOCK = "im_mdc_omcmplinbill";

    public static boolean isPurInstock(String srcBillType) {
        return PUR_INSTOCK.equals(srcBillType);
    }

    /**
     * 对账明细行所指的源单类型（srcbilltype+后缀）：委外业务类型下的采购入库按委外完工入库。
     */
    public static String getMatchSrcBillType(DynamicObject checkRow, String suffix) {
        String srcBillType = checkRow.getString("srcbilltype" + suffix);
        // The swap needs both conditions: the source is purchase inbound, and the row's business
        // type, read with the same suffix, is a configured purchase outsourcing type.
        if (isPurInstock(srcBillType)
            && BussinessTypeUtils.checkIsPmOmBussinessType(checkRow.getDynamicObject("businesstype_in" + suffix))) {
            return OM_CMPL_INSTOCK;
        }
        return srcBillType;
    }
}
