package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

/** Host platform stand-in: query service: reads the table named like the entity. */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        StringBuilder sql = new StringBuilder("select " + selectFields + " from " + entityName + " where 1 = 1");
        for (QFilter filter : filters) {
            sql.append(" and ").append(filter.toSql());
        }
        return DB.query(sql.toString(), Arrays.stream(filters).map(QFilter::getValue).toArray());
    }
}
