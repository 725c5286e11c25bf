package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.db.DB;

/** Host platform stand-in: delete service: deletes the rows of the entity's table. */
public class DeleteServiceHelper {

    public static int delete(String entityType, Object[] pks) {
        return DB.execute("delete from " + entityType + " where id in (?)", Arrays.asList(pks));
    }
}
