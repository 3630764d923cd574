/*
 * Immutable pair of an SQL string and its list of parameter arrays; both are stored as given, with
 * no copy and no check.
 */
package kd.fi.cas.business.balancemodel.calculate.dao;

import java.util.List;

/**
 * 待持久化的余额数据：一条sql及其批量参数
 */
public class PersistBalanceInfo {

    private final String sql;

    private final List<Object[]> parameters;

    public PersistBalanceInfo(String sql, List<Object[]> parameters) {
        this.sql = sql;
        this.parameters = parameters;
    }

    public String getSql() {
        return sql;
    }

    public List<Object[]> getParameters() {
        return parameters;
    }
}
