package kd.bos.basedata.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.QueryEngine;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the Cosmic platform's bill type query: the stored bill types (bos_billtype) of a bill entity.
 */
public class BillTypeQueryHelper {

    public static Long[] queryAllBillTypeID(String entityName) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject type : QueryEngine.find("bos_billtype",
                new QFilter[] {new QFilter("billformid", "=", entityName)})) {
            ids.add(((Number) type.getPkValue()).longValue());
        }
        return ids.toArray(new Long[0]);
    }
}
