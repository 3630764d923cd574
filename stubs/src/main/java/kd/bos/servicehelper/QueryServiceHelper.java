package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.MemoryStore;
import kd.bos.host.QueryEngine;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the Cosmic platform's query service: flat rows of the selected fields from the in-memory store.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return QueryEngine.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return QueryEngine.query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        return QueryEngine.query(entityName, selectFields, filters, orderBy, top);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields,
            QFilter[] filters, String orderBy) {
        return QueryEngine.query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !QueryEngine.find(entityName, filters).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return MemoryStore.get(entityName, pk) != null;
    }

    public static kd.bos.algo.DataSet queryDataSet(String algoKey, String entityName, String selectFields,
            QFilter[] filters, String orderBy) {
        return kd.bos.host.DataSets.query(entityName, selectFields, filters, orderBy, 0, -1);
    }

    public static kd.bos.algo.DataSet queryDataSet(String algoKey, String entityName, String selectFields,
            QFilter[] filters, String orderBy, int top) {
        return kd.bos.host.DataSets.query(entityName, selectFields, filters, orderBy, 0, top);
    }

    /**
     * In this stub orderBy is ignored, so the keys come in the store's find order; the platform's
     * query applies orderBy before top.
     */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : QueryEngine.find(entityName, filters)) {
            if (top < 0 || pks.size() < top) {
                pks.add(obj.getPkValue());
            }
        }
        return pks;
    }
}
