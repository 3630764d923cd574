/*
 * Single entry point that turns saved or deleted bills into balance log rows and schedules a
 * balance calculation. It returns without doing anything on empty input, a null operation, or when
 * the balance model is off. Otherwise it picks a logger by the first bill's entity name and lets
 * it write the rows, then registers a commit listener that runs the calculation for that entity.
 */
package kd.fi.cas.business.balancemodel.log.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.balancemodel.log.BalanceCalInvoke;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.business.balancemodel.log.type.BalanceModelLogFactory;
import kd.fi.cas.business.balancemodel.log.type.IBalanceModelLog;
import kd.fi.cas.helper.ExtendConfigHelper;

/**
 * 余额变更日志入口
 * 单据保存、删除、初始化、启用等操作后调用：按单据类型记录余额变更日志，事务提交后触发余额计算。
 */
public class BalanceModelLogHelper {

    private static final Log logger = LogFactory.getLog(BalanceModelLogHelper.class);

    private BalanceModelLogHelper() {
    }

    /**
     * 记录余额变更日志
     *
     * @param bills   同一单据类型的单据
     * @param operate 操作类型
     */
    public static void doBalanceModelLog(DynamicObject[] bills, OperateType operate) {
        if (bills == null || bills.length == 0 || operate == null) {
            return;
        }
        // 未开启余额模型时不记录日志
        if (!ExtendConfigHelper.useBalanceModel()) {
            return;
        }
        // Only the first bill's entity name is read; it selects both the logger and the later
        // calculation for the whole array.
        String formId = bills[0].getDataEntityType().getName();
        IBalanceModelLog balanceModelLog = BalanceModelLogFactory.createBalancer(formId);
        if (balanceModelLog == null) {
            logger.info("casBalanceModelLog:no balance log for formId:{}", formId);
            return;
        }
        balanceModelLog.doBalanceModelLog(bills, operate);
        // This is registered as a commit listener rather than called directly, so the calculation
        // is tied to the commit of the transaction that wrote the log rows.
        TX.addCommitListener(() -> BalanceCalInvoke.invokeBalanceCal(formId));
    }
}
