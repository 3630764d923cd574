/*
 * Maps a receipt operation type to the writer for its operation log.
 */
package kd.fi.cas.business.service.oplog;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.service.oplog.recoplog.IRecBillOpLog;
import kd.fi.cas.business.service.oplog.recoplog.RecBillOpLogImpl;

/**
 * 操作日志实现工厂
 */
public class OpLogFactory {

    /**
     * 收款单操作日志
     *
     * @param opType recOp-收款，cancelRecOp-取消收款
     */
    public IRecBillOpLog getRecBillOpLogImpl(String opType) {
        // Only recOp and cancelRecOp are accepted, and each call returns a new RecBillOpLogImpl
        // with its localized operation name. Any other value, null included, throws a
        // KDBizException naming the type.
        if ("recOp".equals(opType)) {
            return new RecBillOpLogImpl(opType, ResManager.loadKDString("收款", "OpLogFactory_0", "fi-cas-business"));
        } else if ("cancelRecOp".equals(opType)) {
            return new RecBillOpLogImpl(opType,
                    ResManager.loadKDString("取消收款", "OpLogFactory_1", "fi-cas-business"));
        }
        throw new KDBizException(String.format(ResManager.loadKDString("不支持的收款单操作日志类型：%s", "OpLogFactory_2",
                "fi-cas-business"), opType));
    }
}
