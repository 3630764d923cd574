/*
 * Answers whether a bank category is flagged virtual by reading isvirtual from bd_bankcgsetting,
 * and builds a filter that selects rows whose isvirtual equals "1".
 */
package kd.fi.cas.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 虚拟账户：虚拟银行类别下的账户不登记日记账，虚拟结算方式只能使用虚拟账户
 */
public class VisibleVirtualAcctHelper {

    /**
     * 银行类别是否为虚拟银行
     *
     * @param bankCateId 银行类别id
     */
    public static Boolean checkVirtualAcct(Long bankCateId) {
        // A null or zero id returns false without running a query.
        if (bankCateId == null || bankCateId == 0L) {
            return Boolean.FALSE;
        }
        DynamicObject bankCate = QueryServiceHelper.queryOne("bd_bankcgsetting", "id,isvirtual",
                new QFilter[] { new QFilter("id", "=", bankCateId) });
        // An unknown category id also yields false.
        return bankCate != null && bankCate.getBoolean("isvirtual");
    }

    /**
     * 虚拟银行账户的过滤条件
     */
    public static QFilter virtualAcctQf() {
        return new QFilter("isvirtual", "=", "1");
    }
}
