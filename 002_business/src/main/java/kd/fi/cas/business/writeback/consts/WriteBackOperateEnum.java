/*
 * Lists write-back operations. Each constant carries the string key used for it in write-back
 * tasks and configuration, and WriteBackValidateHelper prints that key in its failure log.
 */
package kd.fi.cas.business.writeback.consts;

/**
 * 反写操作：值为反写任务及反写配置中的操作标识
 */
public enum WriteBackOperateEnum {

    SAVE("save"),
    SUBMIT("submit"),
    UNSUBMIT("unsubmit"),
    DELETE("delete"),
    PAY("pay"),
    CANCELPAY("cancelPay"),
    RECEIVE("receive"),
    CANCELRECEIVE("cancelReceive"),
    CHARGEBACK("chargeBack"),
    REFUND("refund"),
    CANCELREFUND("cancelRefund"),
    RENOTE("renote"),
    CANCELRENOTE("cancelRenote"),
    SYNCSTATUS("syncStatus"),
    SAVEVALIDATE("saveValidate"),
    SUBMITVALIDATE("submitValidate"),
    DELETEVALIDATE("deleteValidate"),
    PAYVALIDATE("payValidate"),
    CANCELPAYVALIDATE("cancelPayValidate"),
    REFUNDVALIDATE("refundValidate"),
    RENOTEVALIDATE("renoteValidate"),
    UNSETTLEVALIDATE("unSettleValidate");

    /**
     * Keys are mixed-case, such as cancelPay, so any comparison with stored text must match case
     * exactly.
     */
    private final String value;

    WriteBackOperateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
