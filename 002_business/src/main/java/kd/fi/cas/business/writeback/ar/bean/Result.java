/*
 * Holds one settlement or write-back outcome; ArWriteBackHelper sets code "0" for success and "1"
 * for failure, with errorInfo carrying the failure text when one is known.
 */
package kd.fi.cas.business.writeback.ar.bean;

/**
 * 应收/应付反写结果：code 为 0 表示成功
 */
public class Result {

    /**
     * 结果码：0 成功
     */
    private String code;

    /**
     * 错误信息
     */
    private String errorInfo;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
