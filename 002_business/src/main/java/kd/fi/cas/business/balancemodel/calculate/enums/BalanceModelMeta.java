/*
 * Pairs each balance-model kind (cash, journal, state) with its entity name and its database table
 * name. BalanceUtil and BalanceModelCheckHelper read these pairs through the two getters.
 */
package kd.fi.cas.business.balancemodel.calculate.enums;

/**
 * 余额表元数据标识
 */
public enum BalanceModelMeta {

    CASH("cas_balancemodel_cash","t_cas_balancemodel_cash"),
    JOURNAL("cas_balancemodel_journal","t_cas_balancemodel_journa"),
    STATE("cas_balancemodel_state","t_cas_balancemodel_state");


    BalanceModelMeta(String metaName, String tableName) {
        this.metaName = metaName;
        this.tableName = tableName;
    }

    private String metaName;
    private String tableName;

    public String getMetaName() {
        return metaName;
    }

    public String getTableName() {
        return tableName;
    }
}
