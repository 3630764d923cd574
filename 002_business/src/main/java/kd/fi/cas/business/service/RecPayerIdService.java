/*
 * Upgrade hook that runs the payer ID update for receipt bills before the SQL step and reports the
 * outcome. beforeExecuteSqlWithResult sets the result level to warning and sets start and end log
 * text around RecPayerIdServieHelper.recPayidUpdate. On any exception it records the message as
 * error info, marks the result unsuccessful and writes the message to the info log.
 */
package kd.fi.cas.business.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.cas.business.helper.RecPayerIdServieHelper;

public class RecPayerIdService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(RecPayerIdService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        final UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("开始执行收款单付款人ID数据升级", "RecPayerIdService_0", "fi-cas-business"));
            RecPayerIdServieHelper.recPayidUpdate();
            result.setLog(ResManager.loadKDString("收款单付款人ID数据升级完毕", "RecPayerIdService_1", "fi-cas-business"));
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.info(e.getMessage());
            logger.info(result.getErrorInfo());
        }
        return result;
    }
}
