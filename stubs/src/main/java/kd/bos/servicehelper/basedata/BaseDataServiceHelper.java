package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.QueryEngine;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the Cosmic platform's base data service. Base data control: an object is visible to an org when it
 * has no creating org (shared), was created by that org, or (bank accounts) is assigned to it in the usage table
 * T_BD_ACCOUNTBANKS_U. Exchange rates are the stored rows of bd_exrate_tree (exctable, orgcur, cur, excval,
 * effdate, expdate): the latest effective rate on the date.
 */
public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return getBaseDataFilter(entityName, Collections.singletonList(orgId), true);
    }

    public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean isRemoveDup) {
        List<Object> orgs = new ArrayList<>(orgIds);
        QFilter filter = new QFilter("createorg", "in", orgs).or(QFilter.isNull("createorg"));
        if ("bd_accountbanks".equals(entityName) && !orgs.isEmpty()) {
            StringBuilder in = new StringBuilder();
            for (Object org : orgs) {
                in.append(in.length() == 0 ? "" : ",").append(Long.parseLong(String.valueOf(org)));
            }
            List<Long> assigned = DB.query(DBRoute.basedata,
                    "SELECT FDATAID FROM T_BD_ACCOUNTBANKS_U WHERE FUSEORGID IN (" + in + ")", rs -> {
                        List<Long> ids = new ArrayList<>();
                        while (rs.next()) {
                            ids.add(rs.getLong(1));
                        }
                        return ids;
                    });
            filter = filter.or(new QFilter("id", "in", assigned));
        }
        return filter;
    }

    public static DynamicObjectCollection queryBaseData(String entityName, Long orgId, QFilter filter,
            String selectFields) {
        QFilter visible = getBaseDataFilter(entityName, orgId);
        return QueryEngine.query(entityName, selectFields, new QFilter[] {filter, visible}, null, -1);
    }

    public static Map<String, Object> getExchangeRateMap(Long sourceCurrencyId, Long targetCurrencyId,
            Long exchangeTableId, Date date) {
        Map<String, Object> result = new HashMap<>();
        if (sourceCurrencyId != null && sourceCurrencyId.equals(targetCurrencyId)) {
            result.put("exchangeRate", BigDecimal.ONE);
            result.put("quoteType", Boolean.FALSE);
            return result;
        }
        DynamicObject best = null;
        for (DynamicObject rate : QueryEngine.find("bd_exrate_tree", new QFilter[] {
                new QFilter("exctable", "=", exchangeTableId), new QFilter("orgcur", "=", targetCurrencyId),
                new QFilter("cur", "=", sourceCurrencyId)})) {
            Date eff = rate.getDate("effdate");
            Date exp = rate.getDate("expdate");
            if (date != null && ((eff != null && eff.after(date)) || (exp != null && exp.before(date)))) {
                continue;
            }
            if (best == null || (eff != null && (best.getDate("effdate") == null
                    || eff.after(best.getDate("effdate"))))) {
                best = rate;
            }
        }
        if (best != null) {
            result.put("exchangeRate", best.getBigDecimal("excval"));
            // quoteType: true for the indirect quotation (stored quotetype "1")
            String quoteType = best.getString("quotetype");
            result.put("quoteType", "1".equals(quoteType) || "true".equalsIgnoreCase(quoteType));
        }
        return result;
    }
}
