/*
 * Requires a supplier lot number on material rows whose material has lot management enabled in the
 * bill's org. Only bills with receipttype 0, srctype 1 and an org are checked. A first pass groups
 * all their row materials by org id and notes each bill's org. One MaterialUtil lookup per org
 * fetches inventory info. A second pass adds an Error message for each row whose material has
 * enablelot set and an empty suplot. Rows without a material, or whose material the lookup does
 * not return, are skipped.
 */
package kd.scm.scp.opplugin.validator;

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
import kd.bos.util.StringUtils;
import kd.scm.common.util.MaterialUtil;

/**
 * 供应商批号校验
 */
public class SupLotValidator extends AbstractValidator {

	@Override
	public void validate() {

		try (TraceSpan span = Tracer.create("SupLotValidator", "validate")) {
			Map<Long, Set<Long>> orgMaterialSet = new HashMap<>(8);
			// The org of each bill whose materials are looked up.
			Map<ExtendedDataEntity, Long> billOrgIds = new HashMap<>(8);
			for (ExtendedDataEntity entity : this.dataEntities) {
				DynamicObject billEntity = entity.getDataEntity();
				String receipttype = billEntity.getString("receipttype");
				// Only bills with receipttype 0 and srctype 1 have materials looked up; the second
				// loop skips the other bills.
				if ("0".equals(receipttype)) {
					String srctype = billEntity.getString("srctype");
					if ("1".equals(srctype)) {
						DynamicObject org = billEntity.getDynamicObject("org");
						if (org != null) {
							long orgid = Long.parseLong(org.getPkValue().toString());
							billOrgIds.put(entity, orgid);
							DynamicObjectCollection col = billEntity.getDynamicObjectCollection("materialentry");
							Set<Long> materialSet = new HashSet<>(col.size());
							for (DynamicObject entry : col) {
								DynamicObject material = entry.getDynamicObject("material");
								if (material != null) {
									// Unlike the shelf-life check, every row's material is
									// collected, since the lot number is checked whatever else the
									// row holds.
									materialSet.add(Long.parseLong(material.getPkValue().toString()));
								}
							}
							// Merges with materials already gathered for the same org from earlier
							// bills, so each org is looked up once; for example, bills with {1,2}
							// and {2,3} in one org give {1,2,3}.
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
					DynamicObject material = row.getDynamicObject("material");
					if (material == null) {
						continue;
					}
					String suplot = row.getString("suplot");
					materialInvInfo = orgMaterialMap.get(material.getPkValue());
					if (materialInvInfo == null) {// 物料在库存组织中不存在则不进行校验
						continue;
					}
					if (materialInvInfo.getBoolean("enablelot")) {
						// Checked only when enablelot is true; a row that has a supplier lot
						// number passes.
						if (StringUtils.isEmpty(suplot)) {
							// The row's seq is passed as the argument for the {0} placeholder, and
							// one Error message is added for each failing row.
							String msg = ResManager.loadKDString("第{0}行：物料启用批号管理，供应商批号必输。", "SupLotValidator_0",
									"scm-scp-opplugin", new Object[] { row.getInt("seq") });
							this.addMessage(entity, msg, ErrorLevel.Error);
						}
					}
				}
			}

		}

	}
}
