/*
 * Queries receivable or payable settlement records through the bills that take part in them. A
 * bill can match on the record header as main bill or on an entry row as assistant bill. Each
 * public method builds one of these two bill filters, or both joined by or, and adds an optional
 * extra filter. It then reads field values, tests existence or returns the rows.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 查询收付款单参与的应收/应付结算记录（ar_settlerecord / ap_settlerecord）。
 * 收付款单可以是结算记录的主方单据（表头 mainbillentity、mainbillid），也可以是辅方单据（分录 entry.billentity、entry.billid）
 */
public class SettleRecordQueryHelperForCas {

    /**
     * 作为主方参与了结算的单据主键
     */
    public static List<Long> getBillIdsByMain(String settleEntity, String billType, Object[] billIds,
            QFilter otherFilter) {
        // Returns the distinct non-zero main bill ids found, in query order, as a list.
        return new ArrayList<>(query(settleEntity, "mainbillid", mainFilter(billType, billIds), otherFilter));
    }

    /**
     * 作为辅方参与了结算的单据主键
     */
    public static List<Long> getBillIdsByAsst(String settleEntity, String billType, Object[] billIds,
            QFilter otherFilter) {
        // Reads the entry bill id, so each distinct non-zero id appears once even when a bill sits
        // on several entry rows.
        return new ArrayList<>(query(settleEntity, "entry.billid", asstFilter(billType, billIds), otherFilter));
    }

    /**
     * 单据作为主方的结算记录，返回记录上 appointField 的值
     */
    public static Set<Long> getSettleIdsByMain(String settleEntity, String billType, Object[] billIds,
            QFilter otherFilter, String appointField) {
        // appointField is both the selected field and the name read back with getLong, so it must
        // name a field that reads as a long.
        return query(settleEntity, appointField, mainFilter(billType, billIds), otherFilter);
    }

    /**
     * 单据作为辅方的结算记录，返回记录上 appointField 的值
     */
    public static Set<Long> getSettleIdsByAsst(String settleEntity, String billType, Object[] billIds,
            QFilter otherFilter, String appointField) {
        return query(settleEntity, appointField, asstFilter(billType, billIds), otherFilter);
    }

    public static boolean isExistsSettlesByMain(String settleEntity, String billType, Object[] billIds,
            QFilter otherFilter) {
        return QueryServiceHelper.exists(settleEntity, filters(mainFilter(billType, billIds), otherFilter));
    }

    public static boolean isExistsSettlesByAsst(String settleEntity, String billType, Object[] billIds,
            QFilter otherFilter) {
        return QueryServiceHelper.exists(settleEntity, filters(asstFilter(billType, billIds), otherFilter));
    }

    /**
     * 单据（主方或辅方）参与的结算记录
     */
    public static DynamicObjectCollection getSettleRecords(String settleEntity, String selectFields, String billType,
            Object[] billIds, QFilter filter) {
        // A record matches when the bill is its main bill or one of its assistant bills. Both
        // sides use the same bill type and ids.
        QFilter billFilter = mainFilter(billType, billIds).or(asstFilter(billType, billIds));
        return QueryServiceHelper.query(settleEntity, selectFields, filters(billFilter, filter));
    }

    private static Set<Long> query(String settleEntity, String field, QFilter billFilter, QFilter otherFilter) {
        Set<Long> values = new LinkedHashSet<>();
        DynamicObjectCollection rows = QueryServiceHelper.query(settleEntity, field,
                filters(billFilter, otherFilter));
        for (DynamicObject row : rows) {
            // Rows whose value reads as 0 are dropped, and the linked set removes duplicates while
            // keeping first-seen order, so values 5, 0, 5, 7 give 5, 7.
            long value = row.getLong(field);
            if (value != 0L) {
                values.add(value);
            }
        }
        return values;
    }

    private static QFilter mainFilter(String billType, Object[] billIds) {
        // Both the bill type and the id list must match on the record header.
        return new QFilter("mainbillentity", "=", billType).and(new QFilter("mainbillid", "in", ids(billIds)));
    }

    private static QFilter asstFilter(String billType, Object[] billIds) {
        // Type and id conditions use entry fields, so this matches the assistant bill side.
        return new QFilter("entry.billentity", "=", billType).and(new QFilter("entry.billid", "in", ids(billIds)));
    }

    private static Set<Object> ids(Object[] billIds) {
        // Ids are deduplicated, and a null array becomes an empty set for the in condition.
        return billIds == null ? new HashSet<>() : new HashSet<>(Arrays.asList(billIds));
    }

    private static QFilter[] filters(QFilter billFilter, QFilter otherFilter) {
        // A null extra filter is left out instead of being passed to the query.
        return otherFilter == null ? new QFilter[] {billFilter} : new QFilter[] {billFilter, otherFilter};
    }
}
