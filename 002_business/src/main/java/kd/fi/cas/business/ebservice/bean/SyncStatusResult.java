/*
 * Reports the outcome of one status sync: the result code, the pay bill it concerns, and error
 * text when the sync failed.
 */
package kd.fi.cas.business.ebservice.bean;

import java.io.Serializable;

/**
 * 同步付款单据状态的结果
 */
public class SyncStatusResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 状态码
     */
    private EBResultStatusCode statusCode;

    /**
     * 付款单据ID
     */
    private Long payBillId;

    /**
     * 错误信息
     */
    private String errMsg;

    /**
     * syncStatus sets this to SUCCESS or ERROR on every path that returns; it is null only on an
     * instance built elsewhere.
     */
    public EBResultStatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(EBResultStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public Long getPayBillId() {
        return payBillId;
    }

    public void setPayBillId(Long payBillId) {
        this.payBillId = payBillId;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
