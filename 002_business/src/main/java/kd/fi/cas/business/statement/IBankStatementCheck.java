/*
 * Contract for syncing bank accounts to reconciliation check rows, from pending account logs or
 * caller-supplied organisations.
 */
package kd.fi.cas.business.statement;

import java.util.Map;
import java.util.Set;

public interface IBankStatementCheck {

    void syncBankAccount2StatementByLog() throws Exception;

    /**
     * 同步银行对账关联账户
     */
    void syncBankAccount2Statement(Set<Long> orgIds, Map<String, Set<Long>> acctLogIds) throws Exception;

}
