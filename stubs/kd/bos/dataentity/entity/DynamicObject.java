package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.DataStore;

/**
 * Stand-in for the platform (kd.bos): a bill, entry row or query row typed by its
 * DynamicObjectType. Unset values read as their type's default; base data is kept as the
 * referenced id and read back as the referenced bill.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final Set<IDataEntityProperty> dirty = new LinkedHashSet<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    private DynamicProperty property(String name) {
        DynamicProperty prop = type.getProperty(name);
        if (prop == null) {
            throw new IllegalArgumentException("实体类型" + type.getName() + "中不存在名为" + name + "的属性");
        }
        return prop;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(String name) {
        return get(property(name));
    }

    public Object get(IDataEntityProperty property) {
        DynamicProperty prop = (DynamicProperty) property;
        String name = prop.getName();
        switch (prop.getKind()) {
            case "baseid":
                return values.get(name.substring(0, name.length() - 3));
            case "base":
                Object id = values.get(name);
                // Base data keeps only the referenced id here, so reading it rebuilds the bill
                // through DataStore.reference rather than returning the object given to set, as
                // the platform does.
                return id == null ? null : DataStore.reference(((BasedataProp) prop).getBaseEntityId(), id);
            case "entry":
                return values.computeIfAbsent(name,
                    n -> new DynamicObjectCollection(((EntryProp) prop).getDynamicCollectionItemPropertyType(), this));
            default:
                Object value = values.get(name);
                return value == null ? prop.defaultValue() : value;
        }
    }

    public void set(String name, Object value) {
        DynamicProperty prop = property(name);
        switch (prop.getKind()) {
            case "baseid":
                name = name.substring(0, name.length() - 3);
                prop = property(name);
                // fall through: x_id and x both hold the referenced id
            case "base":
                Long id = DynamicProperty.toLong(value);
                // Setting a base data property to an object, a number or text stores only its id,
                // and id 0 clears the reference.
                values.put(name, id == null || id == 0L ? null : id);
                break;
            case "entry":
                DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) prop).getDynamicCollectionItemPropertyType(), this);
                if (value != null) {
                    rows.addAll((DynamicObjectCollection) value);
                }
                values.put(name, rows);
                break;
            default:
                values.put(name, prop.convert(value));
        }
        dirty.add(prop);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = new DynamicProperty(name, "dec").convert(get(name));
        return value == null ? BigDecimal.ZERO : (BigDecimal) value;
    }

    public long getLong(String name) {
        Long value = DynamicProperty.toLong(get(name));
        return value == null ? 0L : value;
    }

    public int getInt(String name) {
        Object value = new DynamicProperty(name, "int").convert(get(name));
        return value == null ? 0 : (Integer) value;
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(new DynamicProperty(name, "bool").convert(get(name)));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public Object getPkValue() {
        return get("id");
    }

    public DataEntityState getDataEntityState() {
        return new DataEntityState(new ArrayList<>(dirty));
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** A deep copy typed by the given type (same fields), with no dirty properties and no parent. */
    public DynamicObject copy(DynamicObjectType as, boolean clearPk) {
        DynamicObject copy = new DynamicObject(as);
        for (Map.Entry<String, Object> value : values.entrySet()) {
            Object v = value.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    copied.add(row.copy(row.type, clearPk));
                }
                v = copied;
            }
            copy.values.put(value.getKey(), v);
        }
        if (clearPk) {
            copy.values.remove("id");
        }
        return copy;
    }

    /** Forgets the dirty properties of this object and its rows (after a save or a load). */
    public void clearDirty() {
        dirty.clear();
        for (Object v : values.values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(DynamicObject::clearDirty);
            }
        }
    }

    /** Every entry collection this object holds, by entry name. */
    public List<DynamicObjectCollection> entries() {
        List<DynamicObjectCollection> entries = new ArrayList<>();
        for (DynamicProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                entries.add(getDynamicObjectCollection(prop.getName()));
            }
        }
        return entries;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
