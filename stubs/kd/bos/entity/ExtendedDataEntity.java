package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the platform (kd.bos): in-memory, only the members this project calls. */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final DynamicObject bill;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this(dataEntity, dataEntity);
    }

    /** A data entity that is a row of the given bill. */
    public ExtendedDataEntity(DynamicObject dataEntity, DynamicObject bill) {
        this.dataEntity = dataEntity;
        this.bill = bill;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** The bill the data entity belongs to. */
    public DynamicObject getBill() {
        return bill;
    }

    public Object getValue(String name) {
        return dataEntity.get(name);
    }
}
