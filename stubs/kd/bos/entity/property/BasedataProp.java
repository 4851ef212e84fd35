package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Stand-in for the platform (kd.bos): in-memory, only the members this project calls. */
public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, "base");
        this.baseEntityId = baseEntityId;
    }

    /** The entity number of the referenced base data. */
    public String getBaseEntityId() {
        return baseEntityId;
    }
}
