/*
 * Marks the result of a service call as success or error.
 */
package kd.fi.cas.enums;

/**
 * 服务调用结果状态
 */
public enum RpcResultStatusCode {

    SUCCESS,
    ERROR
}
