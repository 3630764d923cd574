package kd.bos.orm.datamanager;

import kd.bos.entity.cache.AppCache;

/**
 * Stand-in for the Cosmic platform's ORM cache of one table: the stand-in keeps no ORM cache beside its store, so
 * removing entries only clears the table's region of the app cache.
 */
public class DataEntityCacheManager {

    private final String tableName;

    public DataEntityCacheManager(String tableName) {
        this.tableName = tableName;
    }

    public void removeByPrimaryKey(Object[] pks) {
        for (Object pk : pks) {
            AppCache.get("orm." + tableName).remove(String.valueOf(pk));
        }
    }
}
