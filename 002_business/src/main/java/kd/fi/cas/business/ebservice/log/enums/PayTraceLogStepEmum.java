/*
 * Defines the three trace steps (creating the bank bill, signing and paying), each stored as a
 * lowercase string value.
 */
package kd.fi.cas.business.ebservice.log.enums;

/**
 * 付款跟踪日志步骤
 */
public enum PayTraceLogStepEmum {

    CREATE("create"), // 生成银行单据
    SIGN("sign"),     // 签名
    PAY("pay");       // 提交银企付款

    private final String value;

    PayTraceLogStepEmum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
