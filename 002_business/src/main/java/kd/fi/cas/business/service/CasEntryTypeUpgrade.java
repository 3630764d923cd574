/*
 * Before the upgrade SQL runs, calls CasUpdateHistoryServiceHelper.updateHistoryDate inside a
 * TX.notSupported scope and adds start and finish messages to the result log. The handle is closed
 * by a hand-written finally block that mirrors try-with-resources. Exceptions end up in the result
 * as an error instead of propagating.
 */
package kd.fi.cas.business.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.cas.business.helper.CasUpdateHistoryServiceHelper;

/**
 * 出纳历史数据升级
 */
public class CasEntryTypeUpgrade implements IUpgradeService {
	
	private static final Log logger = LogFactory.getLog(CasEntryTypeUpgrade.class);
	

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		result.setEl("warning");
    	try {
            // Opens a not-supported transaction scope, so the history update does not run inside a
            // surrounding transaction.
            TXHandle txHandle = TX.notSupported();
            Throwable primaryError = null;

            try {
    			result.setLog("kd.fi.cas.business.service.CasEntryTypeUpgrade");
    			result.setLog(ResManager.loadKDString("\u5f00\u59cb\u6267\u884c\u51fa\u7eb3\u5386\u53f2\u6570\u636e\u5347\u7ea7\u3002", "CasEntryTypeUpgrade_1", "fi-cas-business", new Object[0]));
    			CasUpdateHistoryServiceHelper.updateHistoryDate();
    			// 添加升级日志，在升级过程中窗口中显示日志。
    			result.setLog(ResManager.loadKDString("\u6267\u884c\u51fa\u7eb3\u5386\u53f2\u6570\u636e\u5347\u7ea7\u5b8c\u6bd5\u3002", "CasEntryTypeUpgrade_2", "fi-cas-business", new Object[0]));
            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                if (txHandle != null) {
                    // If the body already failed, an error thrown by close is attached to it as
                    // suppressed, so the original failure stays the one rethrown.
                    if (primaryError != null) {
                        try {
                            txHandle.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        txHandle.close();
                    }
                }

            }
		} catch (Exception e) {
			// 添加升级错误日志
			result.setErrorInfo(e.getMessage());
			// Only Exception subclasses are caught here. An Error rethrown from the inner block
			// leaves the method without producing a result.
			result.setSuccess(false);
			logger.info(e.getMessage());
			logger.info(result.getErrorInfo());
		}
    	return result;
	}
}
