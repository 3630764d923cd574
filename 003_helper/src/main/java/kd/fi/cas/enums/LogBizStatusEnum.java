/*
 * Holds the stored string for a bill transaction that is still in process.
 */
package kd.fi.cas.enums;

/**
 * 票据交易状态
 */
public enum LogBizStatusEnum {

    PROCESS("process");  // 交易中

    private final String value;

    LogBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
