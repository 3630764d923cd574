package kd.bos.servicehelper;

import kd.bos.db.DB;

/**
 * Stand-in for the Cosmic platform's id service: ids from the store's counter.
 */
public class DBServiceHelper {

    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }

    public static long[] genLongIds(String tableName, int count) {
        return DB.genLongIds(tableName, count);
    }

    public static long genLongId(String tableName) {
        return DB.genLongId(tableName);
    }
}
