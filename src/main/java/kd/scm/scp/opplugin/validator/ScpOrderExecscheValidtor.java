/*
 * Checks an order before execution progress is fed back. The order must be audited or changed per
 * BillStatusEnum. It must have a row whose entrystatus is A or E and whose rowlogstatus is empty,
 * part out of stock or confirm. On at least one such row, executeschedule must be set and either
 * it or scheduledetail must be among the row's changed properties. The first failing check gives
 * the order's only error, and continue skips the later checks.
 */
package kd.scm.scp.opplugin.validator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.LogisticsStatusEnum;

/**
 * 执行进度反馈的校验器
 *
 */
public class ScpOrderExecscheValidtor extends AbstractValidator{

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for(ExtendedDataEntity extendedDataEntity : dataEntities){
        	
        	// Both flags are reset for each order, and each turns true once any row meets its
        	// condition.
        	boolean rowLogisticsStatusValid = false;
        	boolean execscheEnable = false;
        	DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            //1、非审核通过 & 变更中 返回
            String billStatus = dynamicObject.getString("billstatus");
            if(!BillStatusEnum.AUDIT.getVal().equals(billStatus) && !BillStatusEnum.CHANGED.getVal().equals(billStatus)){
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据状态为已审核或变更中时才需要反馈执行进度。", "ScpOrderExecscheValidtor_1", "scm-scp-opplugin", new Object[0]));
                continue;
            }
            
            //2、判断行状态是否正常且行物流状态为空、部分出库或确认
            DynamicObjectCollection materialEntry = dynamicObject.getDynamicObjectCollection("materialentry");
            for(DynamicObject row : materialEntry){
            	String rowlogStatus = row.getString("rowlogstatus");
            	String entryStatus = row.getString("entrystatus");
            	if( 
            		("A".equals(entryStatus)||"E".equals(entryStatus)) &&
            		("".equals(rowlogStatus) || LogisticsStatusEnum.PARTOUTSTOCK.getVal().equals(rowlogStatus) || LogisticsStatusEnum.CONFIRM.getVal().equals(rowlogStatus))
            		)
            	{
            		rowLogisticsStatusValid = true;
            		// GetDirtyProperties lists the row's changed fields, so a set executeschedule
            		// passes only if it or scheduledetail was changed.
            		List<IDataEntityProperty> dataEntityProperties = row.getDataEntityState().GetDirtyProperties();
            		if(null != row.getDynamicObject("executeschedule"))
            		{
            			for(IDataEntityProperty property : dataEntityProperties){
            				if("executeschedule".equals(property.getName()) || "scheduledetail".equals(property.getName())){
            					execscheEnable = true;
            					// break leaves only the property loop; the row loop keeps going,
            					// and no later row sets either flag back to false.
            					break;
            				}
            			}
            		}
            	}
            }
            
            // Reached only by orders with a valid status; an order with no matching row gets this
            // error rather than the missing-progress one.
            if (!rowLogisticsStatusValid){
            	addErrorMessage(extendedDataEntity, ResManager.loadKDString("存在待发货或部分发货的分录才需要反馈执行进度。", "ScpOrderExecscheValidtor_2", "scm-scp-opplugin", new Object[0]));
                continue;
            }
            
            if (!execscheEnable) {
            	addErrorMessage(extendedDataEntity, ResManager.loadKDString("请先维护执行进度和进度详情。", "ScpOrderExecscheValidtor_0", "scm-scp-opplugin", new Object[0]));
            }
    		
        }
    }

}
