/*
 * Gives the message template scene keys for three cases: a paid payment application, a returned
 * payment detail, and a failed bank-enterprise payment. Each key is read through getValue.
 */
package kd.fi.cas.enums.message;

/**
 * 消息模板场景
 */
public enum MessageSceneEnum {

    CAS_PAYAPPLY_PAYSUCCESS("cas_payapply_paysuccess"), // 付款申请单付款成功
    CAS_PAYAPPLY_BACKBILL("cas_payapply_backbill"),     // 付款申请单付款明细退单
    BEI_BANKPAYBILL_FAIL("bei_bankpaybill_fail");       // 银企付款失败

    private final String value;

    MessageSceneEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
