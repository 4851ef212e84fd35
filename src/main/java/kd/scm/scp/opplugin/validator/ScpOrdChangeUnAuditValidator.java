/*
 * Rejects unauditing a change bill when its purchase order already has another change bill in
 * progress. A first pass picks bills that are audited (billstatus C), not in a workflow process,
 * and whose cfmstatus is neither B nor D, and records their pobillno and billno. One query then
 * finds change bills with origin 1 for those order numbers whose cfmstatus is neither B nor C. A
 * second pass flags each picked bill with cfmstatus C whose order number was found.
 */
package kd.scm.scp.opplugin.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

public class ScpOrdChangeUnAuditValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		List<String> poBillNoList = new ArrayList<>();	
		List<String> billNoList = new ArrayList<>();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject scpOrdChangeDyn = dataEntity.getDataEntity();
			if ("C".equals(scpOrdChangeDyn.getString("billstatus"))
					&& !WorkflowServiceHelper.inProcess(scpOrdChangeDyn.getString("id"))
					&& !"B".equals(scpOrdChangeDyn.getString("cfmstatus"))
					&& !"D".equals(scpOrdChangeDyn.getString("cfmstatus"))) {
				poBillNoList.add(scpOrdChangeDyn.getString("pobillno"));
				billNoList.add(scpOrdChangeDyn.getString("billno"));
			}
		}
		// One query covers every picked order instead of one query per bill.
		QFilter qFilter = new QFilter("pobillno", "in", poBillNoList);
		qFilter.and(new QFilter("origin", "=", "1"));
		qFilter.and(new QFilter("cfmstatus", "!=", "B"));
		qFilter.and(new QFilter("cfmstatus", "!=", "C"));
		DynamicObjectCollection scpOrderChangeDynColl = QueryServiceHelper.query("scp_ordchange", "id,pobillno", new QFilter[] {
                qFilter });
		// A set, since several in-progress change bills can share one order number.
		Set<String> changingPoBillNo = new HashSet<>();
		for (DynamicObject scpOrderChangeDyn : scpOrderChangeDynColl) {
			changingPoBillNo.add(scpOrderChangeDyn.getString("pobillno"));
		}
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject scpOrdChangeDyn = dataEntity.getDataEntity();
			// billNoList holds only bills that passed the first pass, so a matching order number
			// alone is not enough; for example, an unaudited bill on the same order is not flagged
			// here.
			if(changingPoBillNo.contains(scpOrdChangeDyn.getString("pobillno"))
					&& billNoList.contains(scpOrdChangeDyn.getString("billno"))
					&& "C".equals(scpOrdChangeDyn.getString("cfmstatus"))) {
				this.addErrorMessage(dataEntity,
						ResManager.loadKDString("订单已有进行中的变更单，请先处理。", "ScpOrdChangeUnAuditValidator_0", "scm-scp-opplugin",
								new Object[0]));
			}
		}
		
	}

}
