/*
 * Chooses how follow-up work after a delivery audit runs for the given bills: through the
 * data-handle scene when the flag is Boolean.TRUE, or through the direct write-back otherwise.
 */
package kd.scm.scp.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.helper.scdatahandle.ScDataHandleServiceHelper;
import kd.scm.common.util.SaloutUtil;

/**
 * 发货审核后的数据处理。
 */
public class ScpScDataHandleHelper {

    /**
     * 开启一致性服务时经数据处理场景 saloutstockaudit 执行，否则直接执行；两者都回写订单分录的已发货数量和物流状态。
     */
    public static void execSalOutStockAudit(DynamicObject[] bills, Boolean consistencyService) {
        // A null flag counts as off, because Boolean.TRUE.equals(null) is false, so the direct
        // write-back runs.
        if (Boolean.TRUE.equals(consistencyService)) {
            ScDataHandleServiceHelper.executeHandle("saloutstockaudit", bills);
        } else {
            SaloutUtil.updateOrderOutStockQty(bills);
        }
    }
}
