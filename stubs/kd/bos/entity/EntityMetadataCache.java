package kd.bos.entity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * Stand-in for the platform (kd.bos): the entity types, read from the metadata resources
 * (metadata/*.json, merged: an entity may be described in several files).
 */
public class EntityMetadataCache {

    private static Map<String, MainEntityType> types;

    public static synchronized MainEntityType getDataEntityType(String entity) {
        if (types == null) {
            types = load();
        }
        MainEntityType type = types.get(entity);
        if (type == null) {
            // Referenced base data with no metadata of its own.
            type = new MainEntityType(entity, entity, new LinkedHashMap<>());
            type.addProperty(new DynamicProperty("id", "long"));
            type.addProperty(new DynamicProperty("number", "text"));
            type.addProperty(new DynamicProperty("name", "text"));
            types.put(entity, type);
        }
        return type;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, MainEntityType> load() {
        Map<String, MainEntityType> result = new HashMap<>();
        Map<String, String> aliases = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();
        try {
            for (String file : files()) {
                try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(file)) {
                    Map<String, Map<String, Object>> entities = mapper.readValue(in, Map.class);
                    for (Map.Entry<String, Map<String, Object>> entity : entities.entrySet()) {
                        String name = entity.getKey();
                        Map<String, Object> desc = entity.getValue();
                        if (desc.containsKey("table")) {
                            aliases.put(name, (String) desc.get("table"));
                        }
                        MainEntityType type = result.computeIfAbsent(name, n -> newType(n));
                        merge(type, desc);
                        Map<String, Map<String, Object>> ops = (Map<String, Map<String, Object>>) desc.get("ops");
                        if (ops != null) {
                            for (Map.Entry<String, Map<String, Object>> op : ops.entrySet()) {
                                type.getOperations().put(op.getKey(), mapper.convertValue(op.getValue(), MainEntityType.Operation.class));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("metadata: " + e.getMessage(), e);
        }
        for (Map.Entry<String, String> alias : aliases.entrySet()) {
            MainEntityType own = result.get(alias.getKey());
            MainEntityType shared = new MainEntityType(alias.getKey(), alias.getValue(), result.get(alias.getValue()).properties());
            shared.getOperations().putAll(own.getOperations());
            result.put(alias.getKey(), shared);
        }
        return result;
    }

    private static MainEntityType newType(String name) {
        MainEntityType type = new MainEntityType(name, name, new LinkedHashMap<>());
        type.addProperty(new DynamicProperty("id", "long"));
        return type;
    }

    @SuppressWarnings("unchecked")
    private static void merge(DynamicObjectType type, Map<String, Object> desc) {
        String fields = (String) desc.get("fields");
        for (String spec : fields == null ? new String[0] : fields.trim().split("\\s+")) {
            if (spec.isEmpty()) {
                continue;
            }
            String[] parts = spec.split(":");
            String kind = parts.length > 1 ? parts[1] : "text";
            type.addProperty("base".equals(kind) ? new BasedataProp(parts[0], parts[2]) : new DynamicProperty(parts[0], kind));
        }
        Map<String, Map<String, Object>> entries = (Map<String, Map<String, Object>>) desc.get("entries");
        if (entries != null) {
            for (Map.Entry<String, Map<String, Object>> entry : entries.entrySet()) {
                DynamicProperty prop = type.getProperty(entry.getKey());
                if (prop == null) {
                    DynamicObjectType rowType = new DynamicObjectType(entry.getKey());
                    rowType.addProperty(new DynamicProperty("id", "long"));
                    rowType.addProperty(new DynamicProperty("seq", "int"));
                    prop = new EntryProp(entry.getKey(), rowType);
                    type.addProperty(prop);
                }
                merge(((EntryProp) prop).getDynamicCollectionItemPropertyType(), entry.getValue());
            }
        }
    }

    private static List<String> files() throws Exception {
        List<String> files = new ArrayList<>();
        URL dir = EntityMetadataCache.class.getClassLoader().getResource("metadata");
        for (String name : new File(dir.toURI()).list()) {
            if (name.endsWith(".json")) {
                files.add("metadata/" + name);
            }
        }
        Collections.sort(files);
        return files;
    }
}
