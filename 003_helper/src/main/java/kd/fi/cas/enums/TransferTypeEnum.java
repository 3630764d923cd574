/*
 * Holds the code "1" for an active transfer, read through getValue.
 */
package kd.fi.cas.enums;

/**
 * 调拨类型
 */
public enum TransferTypeEnum {

    MAIN_TRANSFER("1");  // 主动调拨

    private final String value;

    TransferTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
