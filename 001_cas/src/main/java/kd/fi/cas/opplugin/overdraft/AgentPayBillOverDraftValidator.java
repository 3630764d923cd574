/*
 * Uses the payment-bill overdraft check for agent-pay bills, reading the same-currency amount from
 * payamount under its own message key.
 */
package kd.fi.cas.opplugin.overdraft;

/**
 * 代发单透支校验：组织开启透支控制参数时，付款银行账户的日记账余额须足够支付本次付款（同一账户币别按本批单据累计）
 */
public class AgentPayBillOverDraftValidator extends PaymentBillOverDraftValidator {

    public AgentPayBillOverDraftValidator() {
        super("payamount", "AgentPayBillOverDraftValidator_0");
    }
}
