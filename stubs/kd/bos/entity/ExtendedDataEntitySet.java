package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the platform (kd.bos): in-memory, only the members this project calls. */
public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> entities = new HashMap<>();

    /** Adds a generated target bill of the given entity. */
    public void add(String entityKey, DynamicObject bill) {
        entities.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(new ExtendedDataEntity(bill));
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return entities.getOrDefault(entityKey, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }
}
