package kd.fi.cas.business.paysche.bean;

/**
 * 排程服务调用状态
 */
public enum RpcStatus {

    /**
     * 成功
     */
    SUCCESS,

    /**
     * 失败，需人工处理
     */
    ERROR,

    /**
     * 失败，已回滚，可重新排程
     */
    ROLLBACK
}
