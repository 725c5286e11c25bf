/*
 * Unlike the platform's DB, this class opens one shared H2 connection from the db.url property
 * and, on first use, runs schema.sql and creates wf_approvalrecord.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.LongStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Host platform stand-in: database access: JDBC to the H2 database at system property
 * db.url. A Collection parameter stands for the list of an "in (?)"; an empty one matches nothing.
 */
public class DB {

    private static final AtomicLong lastId = new AtomicLong(System.currentTimeMillis() * 1000);
    private static Connection connection;

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection(System.getProperty("db.url", "jdbc:h2:./target/eb"));
            try (Statement statement = connection.createStatement()) {
                statement.execute("runscript from 'classpath:/schema.sql'");
                // the workflow stand-in's own table
                statement.execute("create table if not exists wf_approvalrecord(businesskey varchar(64), seq int,"
                        + " decisiontype varchar(32))");
            }
        }
        return connection;
    }

    private static PreparedStatement prepare(String sql, Object... params) throws SQLException {
        StringBuilder expanded = new StringBuilder();
        List<Object> values = new ArrayList<>();
        int p = 0;
        for (char c : sql.toCharArray()) {
            if (c == '?' && params[p] instanceof Collection<?> list) {
                expanded.append(list.isEmpty() ? "null" : String.join(",", Collections.nCopies(list.size(), "?")));
                values.addAll(list);
                p++;
            } else if (c == '?') {
                values.add(params[p++]);
                expanded.append(c);
            } else {
                expanded.append(c);
            }
        }
        PreparedStatement statement = connection().prepareStatement(expanded.toString());
        for (int i = 0; i < values.size(); i++) {
            statement.setObject(i + 1, values.get(i));
        }
        return statement;
    }

    public static int execute(String sql, Object... params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void executeBatch(String sql, List<Object[]> rows) {
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    statement.setObject(i + 1, row[i]);
                }
                statement.addBatch();
            }
            statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static DynamicObjectCollection query(String sql, Object... params) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            ResultSetMetaData columns = rs.getMetaData();
            while (rs.next()) {
                DynamicObject row = new DynamicObject();
                for (int i = 1; i <= columns.getColumnCount(); i++) {
                    row.set(columns.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static long[] genGlobalLongIds(int count) {
        return LongStream.range(0, count).map(i -> lastId.incrementAndGet()).toArray();
    }
}
