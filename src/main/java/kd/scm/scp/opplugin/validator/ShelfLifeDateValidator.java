/*
 * Requires production and due dates on material rows whose material has shelf-life management
 * enabled in the bill's org. A first pass groups, per org id, the materials of rows missing either
 * date and notes each bill's org. One MaterialUtil lookup per org then fetches inventory info for
 * those materials. A second pass re-reads each noted bill's rows and adds an Error message for
 * each row whose material has enableshelflifemgr set and lacks a date. Bills without an org are
 * not checked.
 */
package kd.scm.scp.opplugin.validator;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scm.common.util.MaterialUtil;

/**
 * 保质期校验类
 */
public class ShelfLifeDateValidator extends AbstractValidator {

	@Override
	public void validate() {

		try (TraceSpan span = Tracer.create("ShelfLifeDateValidator", "validate")) {
			Map<Long, Set<Long>> orgMaterialSet = new HashMap<>(8);
			// The org of each bill whose materials are looked up.
			Map<ExtendedDataEntity, Long> billOrgIds = new HashMap<>(8);
			for (ExtendedDataEntity entity : this.dataEntities) {
				DynamicObject billEntity = entity.getDataEntity();
				DynamicObject org = billEntity.getDynamicObject("org");
				if (org != null) {
					// Bills without an org add nothing to the lookup.
					long orgid = Long.parseLong(org.getPkValue().toString());
					billOrgIds.put(entity, orgid);
					DynamicObjectCollection col = billEntity.getDynamicObjectCollection("materialentry");
					Set<Long> materialSet = new HashSet<>(col.size());
					for (DynamicObject entry : col) {
						Date produceDate = entry.getDate("proddate");
						Date expiryDate = entry.getDate("duedate");
						DynamicObject material = entry.getDynamicObject("material");
						if (material != null) {
							if (produceDate == null || expiryDate == null) {
								// Only rows missing a date are collected, so a material whose rows
								// all have both dates is left out of the lookup and is skipped as
								// not found in the second pass.
								materialSet.add(Long.parseLong(material.getPkValue().toString()));
							}
						}
					}
					// Materials from several bills of the same org merge into one set, so each org
					// is queried once; for example, two bills of org 10 with materials {1,2} and
					// {2,3} give {1,2,3}.
					Set<Long> set = orgMaterialSet.get(orgid);
					if (set == null) {
						set = new HashSet<>(8);
						set.addAll(materialSet);
					} else {
						set.addAll(materialSet);
					}

					orgMaterialSet.put(orgid, set);
				}
			}
			// 按组织查询物料库存信息
			Map<Long, Map<Object, DynamicObject>> materialMap = new HashMap<>(8);
			for (Map.Entry<Long, Set<Long>> entry : orgMaterialSet.entrySet()) {
				long orgid = entry.getKey();
				Set<Long> materialSet = entry.getValue();
				Map<Object, DynamicObject> map = MaterialUtil.getMaterialInventoryinfo(materialSet, orgid,
						"materialid,id,enablelot,enableshelflifemgr");
				// Kept per org, so each bill is checked against its own org's settings.
				materialMap.put(orgid, map);
			}

			DynamicObject materialInvInfo = null;
			for (ExtendedDataEntity entity : this.dataEntities) {
				DynamicObject billEntity = entity.getDataEntity();
				Long orgid = billOrgIds.get(entity);
				// Only bills the first loop looked up are checked, each against its own org's settings.
				if (orgid == null) {
					continue;
				}
				Map<Object, DynamicObject> orgMaterialMap = materialMap.get(orgid);
				DynamicObjectCollection col = billEntity.getDynamicObjectCollection("materialentry");
				for (DynamicObject row : col) {
					Date produceDate = row.getDate("proddate");
					Date expiryDate = row.getDate("duedate");
					DynamicObject material = row.getDynamicObject("material");
					if (material == null) {
						continue;
					}

					materialInvInfo = orgMaterialMap.get(material.getPkValue());
					if (materialInvInfo == null) {// 物料在库存组织中不存在则不进行校验
						continue;
					}

					if (materialInvInfo.getBoolean("enableshelflifemgr")) {
						// The dates are checked again for each row, because another row of the
						// same material may have been collected while this row has both dates.
						if (produceDate == null || expiryDate == null) {
							String msg = ResManager.loadKDString("第%s行物料已开启保质期管理，请输入生产日期和到期日期。",
									"ShelfLifeDateValidator_0", "scm-scp-opplugin", new Object[0]);
							// seq fills the %s to give the row number, and each failing row adds
							// its own message at Error level.
							this.addMessage(entity, String.format(msg, row.getInt("seq")), ErrorLevel.Error);
						}
					}
				}
			}

		}

	}
}
