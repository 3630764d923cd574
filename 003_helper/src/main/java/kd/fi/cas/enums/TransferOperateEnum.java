/*
 * Gives the operation strings "save" and "submit" used when pushing a transfer application, read
 * through getValue.
 */
package kd.fi.cas.enums;

/**
 * 调拨申请推送操作
 */
public enum TransferOperateEnum {

    SAVE_TRANSFER_APPLY("save"),      // 保存调拨申请
    SUBMIT_TRANSFER_APPLY("submit");  // 提交调拨申请

    private final String value;

    TransferOperateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
