package kd.bos.dataentity.entity;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Stand-in for the platform (kd.bos): in-memory, only the members this project calls. */
public class DataEntityState {

    private final List<IDataEntityProperty> dirty;

    DataEntityState(List<IDataEntityProperty> dirty) {
        this.dirty = dirty;
    }

    /** The properties set since the object was created or loaded. */
    public List<IDataEntityProperty> GetDirtyProperties() {
        return dirty;
    }
}
