package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** Host platform stand-in: event arguments: the operation key and its data entities. */
public class EndOperationTransactionArgs {

    private final String operationKey;
    private final DynamicObject[] dataEntities;

    public EndOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
