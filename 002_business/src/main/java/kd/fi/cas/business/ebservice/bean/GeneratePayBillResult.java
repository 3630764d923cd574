/*
 * Serializable result of generating a bank payment bill: a status code, the pay and bank bill ids,
 * and an error message. All are plain fields that stay null until set.
 */
package kd.fi.cas.business.ebservice.bean;

import java.io.Serializable;

/**
 * 银企生成银行付款单据的结果
 */
public class GeneratePayBillResult implements Serializable {

    /**
     * A fixed version id keeps serialized results readable while the field layout stays
     * compatible.
     */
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
     * 银行付款单据ID
     */
    private Long bankBillId;

    /**
     * 错误信息
     */
    private String errMsg;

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

    public Long getBankBillId() {
        return bankBillId;
    }

    public void setBankBillId(Long bankBillId) {
        this.bankBillId = bankBillId;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
