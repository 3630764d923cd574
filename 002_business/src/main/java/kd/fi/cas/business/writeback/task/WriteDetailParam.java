/*
 * Serializable carrier for transaction-detail write-back content, keyed by detail id with a map of
 * field values for each detail. The concrete HashMap types are serializable, whereas an arbitrary
 * Map implementation may not be.
 */
package kd.fi.cas.business.writeback.task;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 回写交易明细的分布式事务参数
 */
public class WriteDetailParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * key：交易明细ID，value：回写内容
     */
    private HashMap<Long, HashMap<String, Object>> recInfo;

    public HashMap<Long, HashMap<String, Object>> getRecInfo() {
        return recInfo;
    }

    public void setRecInfo(HashMap<Long, HashMap<String, Object>> recInfo) {
        this.recInfo = recInfo;
    }
}
