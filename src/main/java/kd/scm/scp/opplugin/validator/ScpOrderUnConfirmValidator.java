/*
 * Blocks un-confirmation of a purchase order in two checks per bill. The first check rejects any
 * bill that is not confirmed and skips the rest of the checks for that bill. The second check
 * rejects a bill when its header or any material row shows a logistics status beyond confirmation.
 */
package kd.scm.scp.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.enums.LogisticsStatusEnum;

/**
 * 采购订单反确认校验器：只有已确认、且尚无发货（物流状态为空或待发货）的订单可以反确认。
 */
public class ScpOrderUnConfirmValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            // Only cfmstatus 'B' passes; every other value, blank included, adds the first message
            // and moves on to the next bill.
            if (!"B".equals(bill.getString("cfmstatus"))) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("订单不是已确认状态，不能反确认。",
                    "ScpOrderUnConfirmValidator_0", "scm-scp-opplugin", new Object[0]));
                continue;
            }
            boolean delivered = isPastConfirm(bill.getString("logstatus"));
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                // The || short-circuits, so once a status has matched, later rows are not tested.
                // Example: a blank header, row 1 at CONFIRM and row 2 at any other non-blank value
                // gives true.
                delivered = delivered || isPastConfirm(row.getString("rowlogstatus"));
            }
            if (delivered) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("订单已有发货、收货或入库，不能反确认。",
                    "ScpOrderUnConfirmValidator_1", "scm-scp-opplugin", new Object[0]));
            }
        }
    }

    /**
     * True only for a non-blank status that differs from CONFIRM's value; blank and CONFIRM both
     * count as nothing shipped yet.
     */
    private static boolean isPastConfirm(String logStatus) {
        return !StringUtils.isBlank(logStatus) && !LogisticsStatusEnum.CONFIRM.getVal().equals(logStatus);
    }
}
