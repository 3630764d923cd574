/*
 * Reads the cashier initialisation record (cas_cashmgtinit) of one or many organisations and
 * exposes its current period, start period, finish flag and exchange-rate table. Single-org
 * methods go through loadCashMgtInit and return null or false when the org has no record.
 * Set-based methods go through loadCashMgtInits and build maps keyed by org id, and orgs without a
 * record are absent from those maps unless the method fills them in itself. moveToNextPeriod is
 * the only method that writes: it moves the record's current period forward and saves it.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 出纳系统状态控制：组织的出纳初始化（cas_cashmgtinit）、启用期间、当前期间
 */
public class SystemStatusCtrolHelper {

    private static final String CASH_INIT = "cas_cashmgtinit";

    /**
     * Every field that the methods below read from the record (org, periodtype, startperiod,
     * currentperiod, exratetable, isfinishinit) comes from this select list.
     */
    private static final String CASH_INIT_FIELDS =
            "id,org,standardcurrency,periodtype,startperiod,currentperiod,exratetable,isfinishinit";

    /**
     * 组织的出纳初始化信息，没有初始化时返回 null
     */
    public static DynamicObject loadCashMgtInit(long orgId) {
        // Filters on the org only, so the result is the org's single init record, or null when it
        // has none.
        return BusinessDataServiceHelper.loadSingle(CASH_INIT, CASH_INIT_FIELDS,
                new QFilter[] {new QFilter("org", "=", orgId)});
    }

    /**
     * Single-org form that returns the whole init record, not one field of it.
     */
    public static DynamicObject getSystemStatusCtrol(long orgId) {
        return loadCashMgtInit(orgId);
    }

    /**
     * 组织 id（字符串） -> 出纳初始化信息
     */
    public static Map<String, DynamicObject> getSystemStatusCtrol(Set<Long> orgIds) {
        Map<String, DynamicObject> result = new HashMap<>();
        for (DynamicObject init : loadCashMgtInits(orgIds)) {
            // Key is the org id as text, so org 100 is stored under "100"; orgs with no init
            // record get no entry.
            result.put(String.valueOf(DynamicObjectHelper.getPk(init, "org")), init);
        }
        return result;
    }

    /**
     * 组织的出纳当前期间
     */
    public static DynamicObject getCurrentPeriod(long orgId) {
        DynamicObject init = loadCashMgtInit(orgId);
        // Null both when the org is not initialised and when its current period is still empty.
        return init == null ? null : init.getDynamicObject("currentperiod");
    }

    /**
     * 组织 id -> 出纳初始化信息（含启用期间、当前期间）
     */
    public static Map<Long, DynamicObject> getCurrentPeriod(Set<Long> orgIds) {
        Map<Long, DynamicObject> result = new HashMap<>();
        for (DynamicObject init : loadCashMgtInits(orgIds)) {
            // The value is the whole init record, not the period, so callers read currentperiod or
            // startperiod from it themselves.
            result.put(DynamicObjectHelper.getPk(init, "org"), init);
        }
        return result;
    }

    public static DynamicObject getStartPeriod(long orgId) {
        DynamicObject init = loadCashMgtInit(orgId);
        return init == null ? null : init.getDynamicObject("startperiod");
    }

    /**
     * 组织是否已结束出纳初始化
     */
    public static boolean isInitEnable(long orgId) {
        DynamicObject init = loadCashMgtInit(orgId);
        // An org with no init record counts as not finished.
        return init != null && init.getBoolean("isfinishinit");
    }

    public static Map<Long, Boolean> isInitEnable(Set<Long> orgIds) {
        Map<Long, Boolean> result = new HashMap<>();
        // A null set gives an empty map; an empty set skips the loops and also gives an empty map.
        if (orgIds == null) {
            return result;
        }
        // Each requested org is preset to false so orgs without a record still appear; loaded
        // records then overwrite it, e.g. {1,2} with only org 1 finished gives {1=true, 2=false}.
        for (Long orgId : orgIds) {
            result.put(orgId, Boolean.FALSE);
        }
        for (DynamicObject init : loadCashMgtInits(orgIds)) {
            result.put(DynamicObjectHelper.getPk(init, "org"), init.getBoolean("isfinishinit"));
        }
        return result;
    }

    public static String getNotInitMsg(String orgName) {
        return String.format(ResManager.loadKDString("组织：%s，还未结束出纳/资金结算初始化，不能进行此操作！",
                "SystemStatusCtrolHelper_0", "fi-cas-common"), orgName);
    }

    public static String getNotInitMsg(long orgId) {
        // Falls back to the id as text when the org cannot be loaded, so the message always names
        // something.
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "name");
        return getNotInitMsg(org == null ? String.valueOf(orgId) : CasHelper.getLocalValue(org, "name"));
    }

    /**
     * 组织出纳初始化设置的汇率表
     */
    public static DynamicObject getExrateTable(long orgId) {
        DynamicObject init = loadCashMgtInit(orgId);
        return init == null ? null : init.getDynamicObject("exratetable");
    }

    public static Map<Long, DynamicObject> getExrateTable(Set<Long> orgIds) {
        Map<Long, DynamicObject> result = new HashMap<>();
        for (DynamicObject init : loadCashMgtInits(orgIds)) {
            DynamicObject exrateTable = init.getDynamicObject("exratetable");
            // Orgs whose record has no exchange-rate table are left out, so get returns null for
            // them.
            if (exrateTable != null) {
                result.put(DynamicObjectHelper.getPk(init, "org"), exrateTable);
            }
        }
        return result;
    }

    /**
     * 结账后把组织的出纳当前期间移到下一个非调整期间，返回新的当前期间
     */
    public static DynamicObject moveToNextPeriod(long orgId) {
        DynamicObject init = loadCashMgtInit(orgId);
        if (init == null) {
            throw new KDBizException(getNotInitMsg(orgId));
        }
        DynamicObject current = init.getDynamicObject("currentperiod");
        // The current period is empty before the first close, so the start period is used as the
        // one being closed.
        if (current == null) {
            current = init.getDynamicObject("startperiod");
        }
        // Neither period set means initialisation was never completed, so the not-initialised
        // message is raised.
        if (current == null) {
            throw new KDBizException(getNotInitMsg(orgId));
        }
        // Reloads the full period by id because its end date and period type are needed for the
        // next-period query.
        DynamicObject currentPeriod = PeriodHelper.getPeriodById(Long.parseLong(current.getPkValue().toString()));
        long periodTypeId = DynamicObjectHelper.getPk(init, "periodtype");
        // Zero means the init record has no period type, so the type of the current period is used
        // instead.
        if (periodTypeId == 0L) {
            periodTypeId = DynamicObjectHelper.getPk(currentPeriod, "periodtype");
        }
        // Same period type, adjustment periods skipped, starting after the current period ends;
        // sorted by begindate, so periods[0] is the earliest, e.g. after a period ending Jan 31 an
        // adjustment period is skipped and the February period is chosen.
        QFilter[] filters = new QFilter[] {new QFilter("periodtype", "=", periodTypeId),
                new QFilter("isadjustperiod", "!=", Boolean.TRUE),
                new QFilter("begindate", ">", currentPeriod.getDate("enddate"))};
        DynamicObject[] periods = BusinessDataServiceHelper.load("bd_period",
                "id,number,name,periodtype,periodyear,periodnumber,begindate,enddate,isadjustperiod", filters,
                "begindate");
        if (periods.length == 0) {
            // This message formats the org id, not the org name.
            throw new KDBizException(String.format(ResManager.loadKDString("组织：%s，下一会计期间不存在，请先维护会计期间。",
                    "SystemStatusCtrolHelper_1", "fi-cas-common"), orgId));
        }
        DynamicObject nextPeriod = periods[0];
        // The record is saved before the new period is returned, so a failed save throws and no
        // period is handed back.
        init.set("currentperiod", nextPeriod);
        SaveServiceHelper.save(new DynamicObject[] {init});
        return nextPeriod;
    }

    private static DynamicObject[] loadCashMgtInits(Set<Long> orgIds) {
        // Null or empty input returns an empty array without querying, so no in filter with an
        // empty list is built.
        if (orgIds == null || orgIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(CASH_INIT, CASH_INIT_FIELDS,
                new QFilter[] {new QFilter("org", "in", new ArrayList<>(orgIds))});
    }
}
