/*
 * Contract for writing receipt bill operation logs, singly or in batch.
 */
package kd.fi.cas.business.service.oplog.recoplog;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 收款单操作日志
 */
public interface IRecBillOpLog {

    void doRecOpLog(DynamicObject recBill);

    void doRecOpLog(DynamicObject[] recBills);
}
