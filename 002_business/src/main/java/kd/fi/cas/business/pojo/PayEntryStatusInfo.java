/*
 * Immutable payment result for one entry: the entry id, whether payment succeeded, and a message
 * holding the failure reason. The constructor fixes every value, getters only read them, and the
 * object is serializable so it can be transferred.
 */
package kd.fi.cas.business.pojo;

import java.io.Serializable;

/**
 * 付款分录的支付状态
 */
public class PayEntryStatusInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 分录ID
     */
    private Long entryId;

    /**
     * 是否支付成功
     */
    private boolean success;

    /**
     * 支付信息（失败原因）
     */
    private String message;

    public PayEntryStatusInfo(Long entryId, boolean success, String message) {
        this.entryId = entryId;
        this.success = success;
        this.message = message;
    }

    public Long getEntryId() {
        return entryId;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
