package kd.bos.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.host.MemoryStore;
import kd.bos.host.SqlStore;

/**
 * Stand-in for the Cosmic platform's raw SQL API: every route runs on the one in-memory H2 database of
 * {@link SqlStore}; parameters bind by position (SqlParameter values are unwrapped, flags become '1'/'0').
 * Ids come from the store's counter.
 */
public class DB {

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return SqlStore.query(sql, params, handler::handle);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return SqlStore.query(sql, params, DB::toDataSet);
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        SqlStore.update(sql, Collections.singletonList(params));
        return true;
    }

    public static int update(DBRoute route, String sql) {
        return update(route, sql, null);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return SqlStore.update(sql, Collections.singletonList(params))[0];
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        if (params == null || params.isEmpty()) {
            return new int[0];
        }
        return SqlStore.update(sql, params);
    }

    public static long genLongId(String tableName) {
        return MemoryStore.nextId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemoryStore.nextId();
        }
        return ids;
    }

    public static String genStringId(String tableName) {
        return String.valueOf(MemoryStore.nextId());
    }

    public static long genGlobalLongId() {
        return MemoryStore.nextId();
    }

    static DataSet toDataSet(ResultSet rs) throws Exception {
        ResultSetMetaData md = rs.getMetaData();
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[md.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = rs.getObject(i + 1);
            }
            rows.add(row);
        }
        Field[] fields = new Field[md.getColumnCount()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(),
                    DataType.of(rows.isEmpty() ? null : rows.get(0)[i]));
        }
        return new DataSet(new RowMeta(fields), rows);
    }
}
