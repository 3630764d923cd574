/*
 * Source kinds for init, reset and enable logs, each with a string code. toString returns that
 * code, so an enum value placed in a log row is written as the code.
 */
package kd.fi.cas.business.balancemodel.log.enums;

/**
 * 初始化/重置/启用余额日志的来源类型，记入日志表时取其值（toString 亦返回值）
 */
public enum FromType {

    INIT_CASH("1"),      // 出纳初始化
    RECINIT_CASH("2"),   // 出纳反初始化
    INIT_STATE("3"),     // 对账初始化
    RECINIT_STATE("4"),  // 对账反初始化
    RESET("5"),          // 重置初始余额
    START_STATE("6"),    // 启用对账单
    STOP_STATE("7");     // 停用对账单

    private final String value;

    FromType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
