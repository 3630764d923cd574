/*
 * Serializable outcome for one business bill after draft locking: whether it succeeded, an error
 * message, and a map from draft id to the trade log id recorded for it. success defaults to false,
 * so a result counts as failed until setSuccess(true) is called. The map starts empty.
 */
package kd.fi.cas.business.paysche.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 票据锁定结果：业务单据、是否成功及票据对应的交易日志
 */
public class LockResult implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized results readable across rebuilds of this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 业务单据ID
     */
    private Long sourceBillId;

    /**
     * 是否成功
     */
    private boolean success;

    /**
     * 错误信息
     */
    private String errorMsg;

    /**
     * key：票据ID，value：票据交易日志ID
     */
    private Map<Long, Long> billIdLogIdMap = new HashMap<>(8);

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Map<Long, Long> getBillIdLogIdMap() {
        return billIdLogIdMap;
    }

    public void setBillIdLogIdMap(Map<Long, Long> billIdLogIdMap) {
        this.billIdLogIdMap = billIdLogIdMap;
    }
}
