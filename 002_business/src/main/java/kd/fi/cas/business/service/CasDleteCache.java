/*
 * Before the upgrade SQL runs, removes two fixed primary keys from the t_bas_billtype data entity
 * cache. Any exception is caught and reported only through the returned result and the log.
 */
package kd.fi.cas.business.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 升级前清除单据类型缓存
 */
public class CasDleteCache implements IUpgradeService {
	
	private static final Log logger = LogFactory.getLog(CasDleteCache.class);
	
	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		// The result's level is set to warning before any work starts.
		result.setEl("warning");
    	try {
    		result.setLog("kd.fi.cas.business.service.CasDleteCache");
    		DataEntityCacheManager basBillTypecache=new DataEntityCacheManager("t_bas_billtype");
    		basBillTypecache.removeByPrimaryKey(new Object[] {326579915841364992L,326564972232466432L});

		} catch (Exception e) {
			// 添加升级错误日志
			result.setErrorInfo(e.getMessage());
			// The exception is not rethrown. The failure is reported only through the result's
			// error text and success flag and the log.
			result.setSuccess(false);
			logger.info(e.getMessage());
			logger.info(result.getErrorInfo());
		}
    	return result;
	}
}
