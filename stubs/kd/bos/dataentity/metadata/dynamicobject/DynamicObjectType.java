package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.property.BasedataProp;

/** Stand-in for the platform (kd.bos): in-memory, only the members this project calls. */
public class DynamicObjectType {

    private final String name;
    protected final Map<String, DynamicProperty> properties;
    private final Map<String, DynamicProperty> idProperties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this(name, new LinkedHashMap<>());
    }

    protected DynamicObjectType(String name, Map<String, DynamicProperty> properties) {
        this.name = name;
        this.properties = properties;
        for (DynamicProperty prop : properties.values()) {
            addIdTwin(prop);
        }
    }

    public String getName() {
        return name;
    }

    /** A declared property, or the x_id twin of base data x; null when the type has no such name. */
    public DynamicProperty getProperty(String name) {
        DynamicProperty prop = properties.get(name);
        return prop != null ? prop : idProperties.get(name);
    }

    public List<DynamicProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    public void addProperty(DynamicProperty prop) {
        DynamicProperty old = properties.get(prop.getName());
        if (old != null && !old.getKind().equals(prop.getKind())) {
            throw new IllegalStateException(name + "." + prop.getName() + " declared as " + old.getKind() + " and " + prop.getKind());
        }
        if (old == null) {
            properties.put(prop.getName(), prop);
            addIdTwin(prop);
        }
    }

    private void addIdTwin(DynamicProperty prop) {
        if (prop instanceof BasedataProp) {
            idProperties.put(prop.getName() + "_id", new DynamicProperty(prop.getName() + "_id", "baseid"));
        }
    }
}
