/*
 * Log operation kinds; getValue() is the code written to a log row's operation type column.
 */
package kd.fi.cas.business.balancemodel.log.enums;

/**
 * 余额日志操作类型
 */
public enum OperateType {

    ADD("1"),    // 新增
    DELETE("2"); // 删除

    private final String value;

    OperateType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
