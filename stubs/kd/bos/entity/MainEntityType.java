package kd.bos.entity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

/** Stand-in for the platform (kd.bos): in-memory, only the members this project calls. */
public class MainEntityType extends DynamicObjectType {

    /** An operation as the metadata registers it. */
    public static class Operation {
        public String type;
        public String field;
        public String value;
        public List<String> plugins;
        public List<String> validators;
    }

    private final String table;
    private final Map<String, Operation> operations = new HashMap<>();

    public MainEntityType(String name, String table, Map<String, DynamicProperty> properties) {
        super(name, properties);
        this.table = table;
    }

    /** The store table; forms that share a table share their bills. */
    public String getTable() {
        return table;
    }

    public Map<String, Operation> getOperations() {
        return operations;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collect(this, fields);
        return fields;
    }

    private static void collect(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (DynamicProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                collect(((EntryProp) prop).getDynamicCollectionItemPropertyType(), fields);
            } else {
                fields.put(prop.getName(), prop);
            }
        }
    }

    Map<String, DynamicProperty> properties() {
        return properties;
    }

    @Override
    public String toString() {
        return getName();
    }
}
