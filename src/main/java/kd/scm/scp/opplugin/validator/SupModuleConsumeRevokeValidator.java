/*
 * Blocks revoking module consume documents of consume type "0" while documents of consume type "1"
 * (over-consumption, per the class note) still share a source business entry with them. The
 * validator reads the selected bills' ids and queries their sub-entry rows. It maps each type-"0"
 * sub-entry to its source entry id, then queries type-"1" bills carrying any of those source ids.
 * Finally it walks each loaded entity's sub-entries and adds one error listing every blocking bill
 * number.
 */
package kd.scm.scp.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * @Description 存在消耗类型为超耗的单，需要先撤销超耗的单据,才能撤销消耗的单据。
 */
public class SupModuleConsumeRevokeValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		// Declaring these nested fields makes the loaded entities carry materialentry and
		// subentryentity rows, which the final loop reads.
		Set<String> fields = super.preparePropertys();
        fields.add("consumetype");
        fields.add("materialentry");
        fields.add("materialentry.subentryentity.subsrcbillentryid");
        fields.add("materialentry.subentryentity.id");
        fields.add("materialentry.subentryentity");
		return fields;
	}
	@Override
	public void validate() {
		
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		try(TraceSpan span = Tracer.create("SupModuleConsumeRevokeValidator", "validate")){
			//先取出表单中数据的id
			List<Long> billIds = new ArrayList<>(8);
			for (ExtendedDataEntity entity : dataEntities) {
				DynamicObject dataEntity = entity.getDataEntity();
				Long pkid = (Long) dataEntity.getPkValue();
				billIds.add(pkid);
			}
			//根据表单中的id查询对应的超耗或者消耗单的消耗类型、明细的id和明细的源头业务id
			QFilter qf = new QFilter("id", "in", billIds);
			// The result is flattened to one row per sub-entry, so a bill with three sub-entries
			// gives three rows, each repeating its id and consumetype.
			DynamicObjectCollection dys = QueryServiceHelper.query("scp_moduleconsume", "id,consumetype,materialentry.subentryentity.id subentryid,materialentry.subentryentity.subsrcbillentryid subsrcbillentryid", new QFilter[] {qf});
			// 业务id集合
			Set<String> subsrcbillentryids = new HashSet<>(8);
			// key:scp_moduleconsume单据分录的id,value:业务id
			Map<Long, String> subsrcbillentryidSubIdMap = new HashMap<>(8);
			for (DynamicObject dataEntity : dys) {
				String consumetype = dataEntity.getString("consumetype");
				// Rows of any other consume type are skipped, so only consume-type sub-entries can
				// be blocked.
				if(!"0".equals(consumetype)) {
					continue;
				}
				String subsrcbillentryid = dataEntity.getString("subsrcbillentryid");
				subsrcbillentryids.add(subsrcbillentryid);
				Long subId = dataEntity.getLong("subentryid");
				// Keyed by sub-entry id so the final loop can match the loaded entity's own
				// sub-entry ids against it.
				subsrcbillentryidSubIdMap.put(subId, subsrcbillentryid);
			}
			// 没有消耗类型为消耗的明细时无需校验
			if(CollectionUtils.isEmpty(subsrcbillentryids)) {
				// Returns with no messages and skips the second query when no selected sub-entry
				// is of type "0".
				return;
			}
			QFilter subqf = new QFilter("materialentry.subentryentity.subsrcbillentryid", "in", subsrcbillentryids);
			subqf.and("consumetype", "=", "1");
			//根据业务分录id查询存在对应明细业务id的超耗单据（消耗类型为1）的单据编号
			//key:业务id,value:超耗的单据编号
			Map<String, Set<String>> subsrcbillentryidBillNoMap = new HashMap<>(8);
			// One row per matching sub-entry, so the same bill number can appear under several
			// source ids.
			DynamicObjectCollection result = QueryServiceHelper.query("scp_moduleconsume", "id,billno,materialentry.subentryentity.subsrcbillentryid subsrcbillentryid", new QFilter[] {subqf});
			for (DynamicObject dy : result) {
				String subsrcbillentryid = dy.getString("subsrcbillentryid");
				Set<String> billNos = subsrcbillentryidBillNoMap.get(subsrcbillentryid);
				// A new set is created only on first sight of a source id; the put below stores it
				// each time.
				if(billNos == null) {
					billNos = new HashSet<>(8);
				}
				String billno = dy.getString("billno");
				billNos.add(billno);
				subsrcbillentryidBillNoMap.put(subsrcbillentryid, billNos);
			}
			//收集每张单据对应的超耗单据编号
			Set<String> billNos;
			for (ExtendedDataEntity entity : dataEntities) {
				// Reset per entity so each message lists only the blocking bills reached from that
				// entity's sub-entries.
				billNos = new HashSet<>(8);
				DynamicObject dataEntity = entity.getDataEntity();
				DynamicObjectCollection cols = dataEntity.getDynamicObjectCollection("materialentry");
				for (DynamicObject col : cols) {
					DynamicObjectCollection subcols = col.getDynamicObjectCollection("subentryentity");
					for (DynamicObject subentryentity : subcols) {
						Long id = subentryentity.getLong("id");
						// Sub-entries of type "1" bills have no entry in the map and give null, so
						// they add nothing.
						String subsrcbillentryid = subsrcbillentryidSubIdMap.get(id);
						if(subsrcbillentryid != null && subsrcbillentryidBillNoMap.containsKey(subsrcbillentryid)) {
							billNos.addAll(subsrcbillentryidBillNoMap.get(subsrcbillentryid));
						}
					}
				}
				if(!CollectionUtils.isEmpty(billNos)) {
					// A set of {"A","B"} joins to "A,B"; being a HashSet, the order is not fixed.
					String billNoStr = billNos.stream().map(String::valueOf).collect(Collectors.joining(","));
					String msg = ResManager.loadKDString("存在消耗类型为超耗的单，需要先撤销超耗的单据:{0},才能撤销消耗的单据。", "SupModuleConsumeRevokeValidator_0", "scm-scp-opplugin", new Object[] {billNoStr});
					// The error is attached to this entity alone, so the other selected bills are
					// still checked.
					this.addMessage(entity, msg, ErrorLevel.Error);
				}
			}
		}
	}
}
