/*
 * Reads cash account data. It loads a single account from the business data cache, and queries the
 * distinct currency ids a cash account supports from its currency field.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 现金账户
 */
public class AccountCashHelper {

    public static DynamicObject getAccountCashById(long id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "cas_accountcash");
    }

    /**
     * 现金账户支持的币别
     */
    public static List<Long> getCurrencyListByCashAcct(Long accountCashId) {
        List<Long> currencyIds = new ArrayList<>();
        // A null id returns an empty, modifiable list without querying.
        if (accountCashId == null) {
            return currencyIds;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("cas_accountcash", "id,currency.fbasedataid.id",
                new QFilter[] {new QFilter("id", "=", accountCashId)});
        for (DynamicObject row : rows) {
            long currencyId = row.getLong("currency.fbasedataid.id");
            // The query can return several rows for one account, one per currency. Zero ids are
            // dropped, and the contains check keeps the list free of duplicates in first-seen
            // order.
            if (currencyId != 0L && !currencyIds.contains(currencyId)) {
                currencyIds.add(currencyId);
            }
        }
        return currencyIds;
    }
}
