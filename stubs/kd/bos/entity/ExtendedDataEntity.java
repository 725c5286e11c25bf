package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** Host platform stand-in: data entity as a validator sees it. */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity, int rowIndex, int dataEntityIndex) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
