/*
 * Gives the stored strings for operations on a bill transaction log: complete, cancel complete and
 * delete. Each is read through getValue.
 */
package kd.fi.cas.enums;

/**
 * 票据交易操作类型
 */
public enum LogOperateTypeEnum {

    COMPLETE("complete"),              // 完成
    CANCELCOMPLETE("cancelcomplete"),  // 取消完成
    DELETE("delete");                  // 删除

    private final String value;

    LogOperateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
