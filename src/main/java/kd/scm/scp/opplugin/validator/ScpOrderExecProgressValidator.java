/*
 * Allows execution progress to be fed back only for orders that are audited (C) or changing (E)
 * and that have at least one material row whose entrystatus is A or E and whose rowlogstatus is
 * empty, A or B. Each order gets at most one error: one for a wrong bill status, or else one when
 * no row qualifies.
 */
package kd.scm.scp.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ScpOrderExecProgressValidator extends AbstractValidator {

    @Override
    public void validate() 
    {
        
        final ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            
            DynamicObject bill = extendedDataEntity.getDataEntity();
            String billStatus = bill.getString("billstatus");
            
            //1.订单必须是已审核或者变更中状态
            if("C".equals(billStatus) || "E".equals(billStatus)){
                
                //2.当前订单至少有一行行状态正常且行物流状态为空、待发货或部分发货，才允许反馈执行进度
                DynamicObjectCollection entryCol = bill.getDynamicObjectCollection("materialentry");
                // Set by the first qualifying row, and the loop stops there; an empty
                // materialentry leaves it false and gives the error.
                Boolean isCanExecProgress = false;
                for (DynamicObject row : entryCol) {
                    String rowlogStatus = row.getString("rowlogstatus");
                    String entryStatus = row.getString("entrystatus");
                    // Only the empty string counts as a missing logistics status here, because
                    // "".equals(null) is false and a null rowlogstatus does not match.
                    if(("A".equals(entryStatus) || "E".equals(entryStatus)) 
                            && ("".equals(rowlogStatus) || "A".equals(rowlogStatus) || "B".equals(rowlogStatus))) {
                        isCanExecProgress = true;
                        break;
                    }
                }
                if(!isCanExecProgress) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("存在待发货或部分发货且行状态为正常的分录才需要反馈执行进度。", "ScpOrderExecProgressValidator_1", "scm-scp-opplugin", new Object[0]));
                }
            }
            else{                
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据状态为已审核或变更中时才需要反馈执行进度。", "ScpOrderExecProgressValidator_0", "scm-scp-opplugin", new Object[0]));
            }
            
        }
    }

}
