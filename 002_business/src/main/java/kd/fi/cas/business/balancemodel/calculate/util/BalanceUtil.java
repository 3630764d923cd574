/*
 * Turns a BalanceType value string into the matching BalanceModelMeta table name or entity name,
 * so callers that hold only the type code can reach the right balance table.
 */
package kd.fi.cas.business.balancemodel.calculate.util;

import kd.fi.cas.business.balancemodel.calculate.enums.BalanceModelMeta;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;

public class BalanceUtil {
    private BalanceUtil() {

    }

    public static String getTableName(String type) {
        String tableName = "";
        // The comparison is written as constant.equals(type), so a null type matches no branch and
        // gets the empty default, just like any unknown value.
        if (BalanceType.CASH.getValue().equals(type)) {
            tableName = BalanceModelMeta.CASH.getTableName();
        } else if (BalanceType.JOURNAL.getValue().equals(type)) {
            tableName = BalanceModelMeta.JOURNAL.getTableName();
        } else if (BalanceType.STATE.getValue().equals(type)) {
            tableName = BalanceModelMeta.STATE.getTableName();
        }

        return tableName;
    }

    /**
     * Uses the same branch order as getTableName but returns the entity name, which is what query
     * helpers take as a form id.
     */
    public static String getEntityName(String type) {
        String entityName = "";
        if (BalanceType.CASH.getValue().equals(type)) {
            entityName = BalanceModelMeta.CASH.getMetaName();
        } else if (BalanceType.JOURNAL.getValue().equals(type)) {
            entityName = BalanceModelMeta.JOURNAL.getMetaName();
        } else if (BalanceType.STATE.getValue().equals(type)) {
            entityName = BalanceModelMeta.STATE.getMetaName();
        }

        return entityName;
    }
}
