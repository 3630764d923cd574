/*
 * Carries the outcome of an operation call: a success flag, error, tip and warning texts, and a
 * map of returned data.
 */
package kd.fi.cas.result;

import java.util.HashMap;
import java.util.Map;

/**
 * 操作调用结果：是否成功、错误/提示/警告信息及返回数据
 */
public class InvokeResult {

    /**
     * 是否成功
     */
    private boolean success;

    /**
     * 错误信息
     */
    private String errorMsg;

    /**
     * 提示信息
     */
    private String tipsMsg;

    /**
     * 警告信息
     */
    private String warningMsg;

    /**
     * 返回数据
     */
    private Map<String, Object> data = new HashMap<>(8);

    /**
     * Success is false until set, so a result that is never marked counts as failed.
     */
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

    public String getTipsMsg() {
        return tipsMsg;
    }

    public void setTipsMsg(String tipsMsg) {
        this.tipsMsg = tipsMsg;
    }

    public String getWarningMsg() {
        return warningMsg;
    }

    public void setWarningMsg(String warningMsg) {
        this.warningMsg = warningMsg;
    }

    /**
     * Returns the same map that put and get use, so changes made through it are visible to both.
     */
    public Map<String, Object> getData() {
        return data;
    }

    public void put(String key, Object value) {
        data.put(key, value);
    }

    public Object get(String key) {
        return data.get(key);
    }
}
