/*
 * Checks bills against the billstatus stored in the database rather than the in-memory value, for
 * one bill or for a batch in one query.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 按数据库中的单据状态校验单据
 */
public class BillStatusHelper {

    /**
     * 单据在库中的状态是否为指定状态
     */
    public static boolean isRightStatus(String entityName, Object billId, BillStatusEnum status) {
        // Both conditions are in one filter, so the result is false both when the bill is missing
        // and when it is in another status.
        QFilter filter = new QFilter("id", "=", billId).and(new QFilter("billstatus", "=", status.getValue()));
        return QueryServiceHelper.exists(entityName, new QFilter[] {filter});
    }

    /**
     * 返回库中状态为指定状态的单据主键
     */
    public static List<Object> isRightStatusBatch(String entityName, Collection<?> billIds, BillStatusEnum status) {
        List<Object> rightIds = new ArrayList<>();
        // An empty or null id collection returns an empty list without querying.
        if (billIds == null || billIds.isEmpty()) {
            return rightIds;
        }
        // One in query covers the whole batch; ids that are missing or in another status are
        // simply left out of the returned list.
        QFilter filter = new QFilter("id", "in", billIds).and(new QFilter("billstatus", "=", status.getValue()));
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, "id", new QFilter[] {filter});
        for (DynamicObject row : rows) {
            rightIds.add(row.get("id"));
        }
        return rightIds;
    }
}
