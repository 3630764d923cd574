/*
 * Upgrade hook that moves old balance data into the balance model after the upgrade SQL runs. It
 * collects a start period per organization: the cashier init start period for cash and bank
 * journals, and the reconciliation period for statements. It then calls BalanceModelUpService once
 * per balance type with those org ids and periods. Failures are caught and reported in the
 * returned result rather than thrown.
 */
package kd.fi.cas.business.balancemodel.up;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;

/**
 * 历史余额升级到余额模型
 * 现金日记账、银行日记账按出纳初始化的启用期间，银行对账单按对账启用的对账期间，逐类型升级旧余额表数据并重算。
 */
public class HisBalanceModelUpService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(HisBalanceModelUpService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The level is set to warning up front and is not changed on success.
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("开始执行余额模型历史余额升级。", "HisBalanceModelUpService_0",
                    "fi-cas-business", new Object[0]));
            upgrade();
            result.setLog(ResManager.loadKDString("余额模型历史余额升级完毕。", "HisBalanceModelUpService_1",
                    "fi-cas-business", new Object[0]));
        } catch (Exception e) {
            logger.error("余额模型历史余额升级失败，失败信息：\n", e);
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * 按余额类型升级
     */
    public void upgrade() throws Exception {
        BalanceModelUpService upService = new BalanceModelUpService();
        Map<Long, DynamicObject> cashPeriods = getCashStartPeriods();
        // Both journal types share the cashier init periods. Each call gets its own copy of the
        // org ids, so changes to the set cannot remove map entries or carry into the next call.
        upService.doUpgrade(BalanceType.CASH.getValue(), new HashSet<>(cashPeriods.keySet()), cashPeriods);
        upService.doUpgrade(BalanceType.JOURNAL.getValue(), new HashSet<>(cashPeriods.keySet()), cashPeriods);
        // Statement periods are loaded only after both journal upgrades have returned.
        Map<Long, DynamicObject> statePeriods = getStateStartPeriods();
        upService.doUpgrade(BalanceType.STATE.getValue(), new HashSet<>(statePeriods.keySet()), statePeriods);
    }

    /**
     * 已完成出纳初始化的组织及其启用期间
     */
    private Map<Long, DynamicObject> getCashStartPeriods() {
        // With no filter, every cashier init record is loaded.
        DynamicObject[] inits = BusinessDataServiceHelper.load("cas_cashmgtinit", "org,isfinishinit,startperiod", new QFilter[0]);
        Map<Long, DynamicObject> orgPeriods = new HashMap<>(inits.length);
        for (DynamicObject init : inits) {
            DynamicObject org = init.getDynamicObject("org");
            DynamicObject startPeriod = init.getDynamicObject("startperiod");
            // Orgs with unfinished init, or with a missing org or start period, are left out and
            // so not upgraded.
            if (!init.getBoolean("isfinishinit") || org == null || startPeriod == null) {
                continue;
            }
            // Keyed by org id; if two records share an org, the later one wins.
            orgPeriods.put(org.getLong("id"), startPeriod);
        }
        return orgPeriods;
    }

    /**
     * 已启用银行对账的组织及其对账期间
     */
    private Map<Long, DynamicObject> getStateStartPeriods() {
        DynamicObject[] recEdcs = BusinessDataServiceHelper.load("cas_rec_edc", "org,recperiod,startperiod", new QFilter[0]);
        Map<Long, DynamicObject> orgPeriods = new HashMap<>(recEdcs.length);
        for (DynamicObject recEdc : recEdcs) {
            DynamicObject org = recEdc.getDynamicObject("org");
            DynamicObject period = recEdc.getDynamicObject("recperiod");
            // The reconciliation period is preferred; the start period is used only when it is
            // empty.
            if (period == null) {
                period = recEdc.getDynamicObject("startperiod");
            }
            if (org == null || period == null) {
                continue;
            }
            orgPeriods.put(org.getLong("id"), period);
        }
        return orgPeriods;
    }
}
