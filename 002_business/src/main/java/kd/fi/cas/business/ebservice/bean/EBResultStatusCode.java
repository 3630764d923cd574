package kd.fi.cas.business.ebservice.bean;

/**
 * 银企服务返回的状态码
 */
public enum EBResultStatusCode {

    /**
     * 成功
     */
    SUCCESS,

    /**
     * 失败，单据保持当前状态
     */
    ERROR,

    /**
     * 失败，需回滚付款单据
     */
    ROLLBACK
}
