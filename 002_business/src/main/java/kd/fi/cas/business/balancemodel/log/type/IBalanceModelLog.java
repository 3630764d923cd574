package kd.fi.cas.business.balancemodel.log.type;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;

/**
 * 余额变更日志记录接口
 */
public interface IBalanceModelLog {

    /**
     * 按单据记录余额变更日志
     *
     * @param bills   单据（同一单据类型）
     * @param operate 操作类型
     */
    void doBalanceModelLog(DynamicObject[] bills, OperateType operate);
}
