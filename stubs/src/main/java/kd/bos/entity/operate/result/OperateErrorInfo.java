package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/**
 * Stand-in for the Cosmic platform's operation error: a message, its level and the bill it is about.
 */
public class OperateErrorInfo implements IOperateInfo {

    private String errorCode;
    private ErrorLevel level = ErrorLevel.Error;
    private Object pkValue;
    private String entityKey;
    private String message;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue, String entityKey) {
        this.errorCode = errorCode;
        this.level = level;
        this.pkValue = pkValue;
        this.entityKey = entityKey;
    }

    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public String getEntityKey() {
        return entityKey;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return (pkValue == null ? "" : pkValue + ": ") + message;
    }
}
