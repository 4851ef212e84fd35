package kd.scm.scp.opplugin.validator;

import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.common.enums.LogisticsStatusEnum;

/**
*
*订单发起变更校验器
*
*/
public class ScpOrdChangeInitiateChangeValidator extends AbstractValidator {

	/**
	 * Blocks starting a change on each selected order that has a change bill not in status B or C, is
	 * not audited (C), has cfmstatus D, or has a row with a nonblank logistics status other than
	 * confirm.
	 */
	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			Map<String,HashSet<Long>> targetDataMap = BFTrackerServiceHelper.
					findTargetBills("scp_order", new Long[] {extendedDataEntity.getDataEntity().getLong("id")});
			// Null when tracking returns no map or no scp_ordchange entry; the filter is then built
			// with a null id set.
			HashSet<Long> idSet = targetDataMap == null ? null : targetDataMap.get("scp_ordchange");
			DynamicObjectCollection scpOrderChangeDynColl = QueryServiceHelper.query("scp_ordchange", "id,cfmstatus", new QFilter[] {
					new QFilter("id", "in", idSet) });
			for (DynamicObject scpOrderChangeDyn : scpOrderChangeDynColl) {
				String cfmStatus = scpOrderChangeDyn.getString("cfmstatus");
				// A change bill of this order whose cfmstatus is neither B nor C counts as in
				// progress; the error goes on this order and the other orders are still checked.
				if (!("B".equals(cfmStatus)
						||  "C".equals(cfmStatus))) {
					this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("订单已有进行中的变更单，请先处理。", "ScpOrdChangeInitiateChangeValidator_4",
							"scm-scp-opplugin", new Object[0]));
					break;
				}
			}
		}
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
			if (!"C".equals(dynamicObject.getString("billstatus"))) {
				this.addErrorMessage(extendedDataEntity,
						ResManager.loadKDString("单据状态不为“已审核”。", "ScpOrdChangeInitiateChangeValidator_1", "scm-scp-opplugin",
								new Object[0]));
				continue;
			}
			if ("D".equals(dynamicObject.getString("cfmstatus"))) {
				this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("订单已有进行中的变更单，请先处理。", "ScpOrdChangeInitiateChangeValidator_4",
						"scm-scp-opplugin", new Object[0]));
				continue;
			} 
			// 行物流状态不为空且不等于确认状态时，不能发起交期变更
			DynamicObjectCollection materialEntryDynColl = dynamicObject.getDynamicObjectCollection("materialentry");
			for (DynamicObject materialEntry : materialEntryDynColl) {
				String rowLogisticsStatus = materialEntry.getString("rowlogstatus");
				// Rows with no logistics status or in confirm status are allowed; every other row
				// adds its own error.
				if (StringUtils.isEmpty(rowLogisticsStatus) ||  LogisticsStatusEnum.CONFIRM.getVal().equals(rowLogisticsStatus)) {
					continue;
				}
				String number = "";
				String name = "";
				DynamicObject material = materialEntry.getDynamicObject("material");
				DynamicObject goods = materialEntry.getDynamicObject("goods");
				// Material takes precedence over goods for the message; with neither, number and
				// name stay blank.
				if(material!=null) {
					number = material.getString("number");
					name = material.getString("name");
				}else if(goods != null) {
					number = goods.getString("number");
					name = goods.getString("name");
				}
				this.addErrorMessage(extendedDataEntity, String.format(
						ResManager.loadKDString("[%1$s，%2$s，%3$s]：%4$s，不能发起交期变更",
								"ScpOrdChangeInitiateChangeValidator_3", "scm-scp-opplugin", new Object[0]),
						dynamicObject.getString("billno"),
						number, name,
						LogisticsStatusEnum.CONFIRM.fromVal(rowLogisticsStatus).getName()));
			}
		}
	}
}
