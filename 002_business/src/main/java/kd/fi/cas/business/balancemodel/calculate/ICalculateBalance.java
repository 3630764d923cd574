/*
 * Contract for a balance calculator: configure undo log ids and operation type, then run.
 */
package kd.fi.cas.business.balancemodel.calculate;

import java.util.Set;

/**
 * 余额
 */
public interface ICalculateBalance {

    void calculateData() throws Exception;

    void setUndoBalanceLogIds(Set<Long> undoBalanceLogIds);

    void setOperationType(String operationType);
}
