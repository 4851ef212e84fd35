/*
 * Looks up material inventory records for one organization and indexes them by material id.
 */
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料信息。
 */
public class MaterialUtil {

    /**
     * 按组织查询物料库存信息（bd_materialinventoryinfo），以物料主键为键；库存组织中没有的物料不在结果中。
     */
    public static Map<Object, DynamicObject> getMaterialInventoryinfo(Set<Long> materialIds, long orgId, String selectFields) {
        Map<Object, DynamicObject> infos = new HashMap<>();
        // Matches records whose material is in the set and whose createorg equals orgId.
        QFilter filter = new QFilter("materialid", "in", materialIds).and(new QFilter("createorg", "=", orgId));
        for (DynamicObject info : QueryServiceHelper.query("bd_materialinventoryinfo", selectFields, new QFilter[] {filter})) {
            // Keys are Long values, so a lookup with an Integer or String key misses. If two
            // records share a material, the last one read wins.
            infos.put(info.getLong("materialid"), info);
        }
        return infos;
    }
}
