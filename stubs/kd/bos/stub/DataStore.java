package kd.bos.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * Stand-in for the platform's database: one in-memory table per entity (forms that share a
 * table share their bills). It stores copies and hands out copies, so an unsaved change never
 * leaks.
 */
public class DataStore {

    private static Map<String, Map<Long, DynamicObject>> tables = new HashMap<>();
    private static long nextId = 100000L;

    /** Clears every table, link, workflow mark and the request context. */
    public static synchronized void reset() {
        tables = new HashMap<>();
        nextId = 100000L;
        BFTrackerServiceHelper.clear();
        WorkflowServiceHelper.clear();
        RequestContext.reset();
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(EntityMetadataCache.getDataEntityType(entity).getTable(), t -> new LinkedHashMap<>());
    }

    public static synchronized void save(DynamicObject bill) {
        assignIds(bill);
        MainEntityType type = (MainEntityType) bill.getDynamicObjectType();
        DynamicObject stored = table(type.getName()).get((Long) bill.getPkValue());
        DynamicObject copy = bill.copy(type, false);
        if (stored != null) {
            // As the platform's ORM: a stored bill saved again writes only the header fields set since it
            // was loaded or saved, so a change made meanwhile by another operation (a nested audit) stays.
            List<IDataEntityProperty> dirty = bill.getDataEntityState().GetDirtyProperties();
            for (DynamicProperty prop : type.getProperties()) {
                if (!"entry".equals(prop.getKind()) && !dirty.contains(prop)) {
                    copy.set(prop.getName(), stored.get(prop.getName()));
                }
            }
        }
        table(type.getName()).put((Long) bill.getPkValue(), copy);
        bill.clearDirty();
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", nextId++);
        }
        for (DynamicObjectCollection rows : obj.entries()) {
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).set("seq", i + 1);
                assignIds(rows.get(i));
            }
        }
    }

    /** A copy of the stored bill, typed as the entity asked for; null when there is none. */
    public static synchronized DynamicObject load(String entity, Object id) {
        Long pk = DynamicProperty.toLong(id);
        DynamicObject bill = pk == null ? null : table(entity).get(pk);
        return bill == null ? null : bill.copy(EntityMetadataCache.getDataEntityType(entity), false);
    }

    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Long id : table(entity).keySet()) {
            bills.add(load(entity, id));
        }
        return bills;
    }

    public static synchronized void delete(String entity, Object id) {
        table(entity).remove(DynamicProperty.toLong(id));
    }

    /** Base data as a bill reads it: the stored bill, else a bare object of the referenced type. */
    public static DynamicObject reference(String entity, Object id) {
        DynamicObject ref = load(entity, id);
        if (ref == null) {
            ref = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            ref.set("id", id);
        }
        return ref;
    }

    public static synchronized Object snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new HashMap<>();
        for (Map.Entry<String, Map<Long, DynamicObject>> table : tables.entrySet()) {
            Map<Long, DynamicObject> rows = new LinkedHashMap<>();
            table.getValue().forEach((id, bill) -> rows.put(id, bill.copy(bill.getDynamicObjectType(), false)));
            copy.put(table.getKey(), rows);
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        tables = (Map<String, Map<Long, DynamicObject>>) snapshot;
    }
}
