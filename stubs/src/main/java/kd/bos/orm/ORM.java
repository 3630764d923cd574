package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.DataSets;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the Cosmic platform's ORM: data sets of the in-memory store (a page of them where asked).
 */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return DataSets.query(entityName, selectFields, filters, null, 0, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return DataSets.query(entityName, selectFields, filters, orderBy, 0, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy, int start, int limit) {
        return DataSets.query(entityName, selectFields, filters, orderBy, start, limit);
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        return DataSets.toCollection(ds);
    }
}
