/*
 * Tells whether bank accounts belong to the settlement center by the account's financial
 * institution type, where type 1 marks the settlement center. One method checks a single account
 * object, and the other filters a set of ids in one query.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 银行账户与内部账户（结算中心开户）的跨账户判断
 */
public class PayBillCrossHelper {

    /**
     * 开户行金融机构类别：结算中心
     */
    private static final String FINORGTYPE_SETTLECENTER = "1";

    /**
     * 账户是否开在结算中心（内部账户）
     */
    public static boolean isIfmBankAcc(DynamicObject accountBank) {
        if (accountBank == null || accountBank.getPkValue() == null) {
            return false;
        }
        String finOrgType = accountBank.getString("finorgtype");
        // When the passed object has no type value, the type is read from bd_accountbanks by
        // primary key. A missing row gives false.
        if (CasHelper.isEmpty(finOrgType)) {
            DynamicObject row = QueryServiceHelper.queryOne("bd_accountbanks", "id,finorgtype",
                    new QFilter[] {new QFilter("id", "=", accountBank.getPkValue())});
            finOrgType = row == null ? null : row.getString("finorgtype");
        }
        return FINORGTYPE_SETTLECENTER.equals(finOrgType);
    }

    /**
     * 账户中开在结算中心的账户
     */
    public static Set<Object> getIfmAccIds(Set<?> accountBankIds) {
        Set<Object> ifmAccIds = new HashSet<>();
        if (accountBankIds == null || accountBankIds.isEmpty()) {
            return ifmAccIds;
        }
        // Both filters apply together, so only ids that exist and have the settlement center type
        // come back. The result holds the id values as the query returns them.
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_accountbanks", "id",
                new QFilter[] {new QFilter("id", "in", new ArrayList<>(accountBankIds)),
                        new QFilter("finorgtype", "=", FINORGTYPE_SETTLECENTER)});
        for (DynamicObject row : rows) {
            ifmAccIds.add(row.get("id"));
        }
        return ifmAccIds;
    }
}
