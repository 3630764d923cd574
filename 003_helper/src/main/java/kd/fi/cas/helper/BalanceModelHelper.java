/*
 * Decides from the cas_balance_upgrade record whether an org's balance model is ready to use. An
 * org with no record returns true. An org whose record has status "2" also returns true. Any other
 * status returns false. Each non-ready or missing case is logged at error level with the org id.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.util.EmptyUtil;

public class BalanceModelHelper {

	private static final Log logger = LogFactory.getLog(BalanceModelHelper.class);

	/**
	 * 判断组织的结余模型是否升级 没有升级记录就是没有升级
	 * 
	 * @param orgId
	 * @return boolean: 有升级记录但未完成重算时为 false，其余为 true
	 */
	public static boolean isUpgrade(long orgId) {

		DynamicObject upgradeBalance = BusinessDataServiceHelper.loadSingle("cas_balance_upgrade",
				"id, status", new QFilter[] { new QFilter("org", "=", orgId) });

		// A missing upgrade record is treated the same as a finished one, so callers cannot tell
		// "never upgraded" apart from "upgraded and recalculated".
		if (null == upgradeBalance || EmptyUtil.isEmpty(upgradeBalance)) {
			logger.error("【{}】the organization do not upgrade", orgId);
			return true;
		}

		String status = upgradeBalance.getString("status");
		// Only status "2" counts as recalculated; a null or any other status makes the method
		// return false.
		if (!"2".equals(status)) {
			logger.error("【{}】the organization do not do recalculate", orgId);
			return false;
		}

		return true;
	}
}
