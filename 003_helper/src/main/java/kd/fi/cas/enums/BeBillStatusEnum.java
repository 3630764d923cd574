/*
 * Bank-enterprise transaction status codes; each constant's stored value equals its own name, so
 * TS stores "TS".
 */
package kd.fi.cas.enums;

/**
 * 银企单据交易状态
 */
public enum BeBillStatusEnum {

    TS("TS"),  // 交易成功
    TF("TF"),  // 交易失败
    NC("NC"),  // 交易未确认
    OP("OP"),  // 待提交银行
    OF("OF"),  // 已提交银行，处理中
    BP("BP");  // 银行退票

    private final String value;

    BeBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
