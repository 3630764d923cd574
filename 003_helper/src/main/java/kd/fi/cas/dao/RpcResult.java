/*
 * Serializable service call result with a status code and a message. A new result reports SUCCESS
 * until setStatusCode changes it, and its message stays null unless set.
 */
package kd.fi.cas.dao;

import java.io.Serializable;

import kd.fi.cas.enums.RpcResultStatusCode;

/**
 * 服务调用结果：状态码与信息
 */
public class RpcResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 状态码
     */
    private RpcResultStatusCode statusCode = RpcResultStatusCode.SUCCESS;

    /**
     * 信息
     */
    private String message;

    public RpcResultStatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(RpcResultStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
