/*
 * Answers queries in memory rather than from a database. It resolves each selected path against
 * the metadata and expands each stored bill into one row per combination of rows along the longest
 * entry chain. It keeps the combinations that pass the filters and fills each column from the rows
 * bound at that point.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

/**
 * Stand-in for the platform (kd.bos): flat query rows, one per row of the deepest entry named in
 * the select list; a column is named by its alias ("a.b c") or by its path as written. Base data
 * columns give the referenced id.
 */
public class QueryServiceHelper {

    public static boolean exists(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, null, filters).length > 0;
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectType billType = EntityMetadataCache.getDataEntityType(entity);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<String[]> paths = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<String> chain = new ArrayList<>();
        for (String select : selectFields.split(",")) {
            String[] parts = select.trim().split("\\s+");
            String[] path = parts[0].split("\\.");
            paths.add(path);
            DynamicObjectType type = billType;
            List<String> entries = new ArrayList<>();
            DynamicProperty prop = null;
            for (String name : path) {
                prop = type.getProperty(name);
                if (prop == null) {
                    throw new IllegalArgumentException("实体类型" + type.getName() + "中不存在名为" + name + "的属性");
                }
                if (prop instanceof EntryProp) {
                    entries.add(name);
                    type = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
                } else if (prop instanceof BasedataProp) {
                    type = EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getBaseEntityId());
                }
            }
            if (entries.size() > chain.size()) {
                chain = entries;
            }
            String kind = prop.getKind().startsWith("base") ? "long" : prop.getKind();
            names.add(parts[parts.length - 1]);
            rowType.addProperty(new DynamicProperty(parts[parts.length - 1], kind));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject bill : DataStore.all(entity)) {
            addRows(bill, bill, chain, 0, new HashMap<>(), paths, names, filters, rows);
        }
        return rows;
    }

    private static void addRows(DynamicObject bill, DynamicObject at, List<String> chain, int i, Map<String, DynamicObject> bound,
        List<String[]> paths, List<String> names, QFilter[] filters, DynamicObjectCollection rows) {
        if (i == chain.size()) {
            if (!BusinessDataServiceHelper.matches(bill, filters, bound)) {
                return;
            }
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            for (int c = 0; c < paths.size(); c++) {
                List<Object> values = QFilter.values(bill, paths.get(c), 0, bound);
                row.set(names.get(c), values.isEmpty() ? null : values.get(0));
            }
            row.clearDirty();
            rows.add(row);
            return;
        }
        for (DynamicObject entryRow : at.getDynamicObjectCollection(chain.get(i))) {
            bound.put(chain.get(i), entryRow);
            addRows(bill, entryRow, chain, i + 1, bound, paths, names, filters, rows);
        }
        bound.remove(chain.get(i));
    }
}
