/*
 * Value holder filled once from a payee bank account with the payee name, the bank name and the
 * bank's union number. For a null account the factory returns an object with all three fields
 * null. A field also stays null when its source is missing.
 */
package kd.fi.cas.business.opservice.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.helper.CasHelper;

/**
 * 付款单收款方信息：由收款方银行账户带出收款户名、收款银行名称及联行号
 */
public class PaymentPayeeInfo {

    private String payeeRecName;

    private String bankName;

    private String bankNumber;

    public static PaymentPayeeInfo createByAccountBank(DynamicObject accountBank) {
        PaymentPayeeInfo info = new PaymentPayeeInfo();
        if (accountBank == null) {
            return info;
        }
        // The account name wins, and the company name is used only when the account name is empty
        // and a company is set.
        info.payeeRecName = accountBank.getString("acctname");
        if (CasHelper.isEmpty(info.payeeRecName) && accountBank.getDynamicObject("company") != null) {
            info.payeeRecName = accountBank.getDynamicObject("company").getString("name");
        }
        // Without a bank, both bank name and union number stay null.
        DynamicObject bank = accountBank.getDynamicObject("bank");
        if (bank != null) {
            info.bankName = bank.getString("name");
            info.bankNumber = bank.getString("union_number");
        }
        return info;
    }

    public String getPayeeRecName() {
        return payeeRecName;
    }

    public String getBankName() {
        return bankName;
    }

    public String getBankNumber() {
        return bankNumber;
    }
}
