/*
 * Picks the balance-change log strategy for a form id. The id is lower-cased with the default
 * locale only for matching against the cash, bank, statement, reset, initialization and enablement
 * forms, and getInstance receives the id as given. Unknown ids yield null, so callers must check
 * the result.
 */
package kd.fi.cas.business.balancemodel.log.type;

import java.util.Locale;

/**
 * 生成余额变更日志策略类
 * 启用、各收付、初始化、日常录入
 */
public class BalanceModelLogFactory {
    public static IBalanceModelLog createBalancer(String formId) {
        switch(formId.toLowerCase(Locale.getDefault())) {
            case "cas_cashjournal":
            case "cas_manualcashjournal":
                return BalanceModelLogCash.getInstance(formId);
            case "cas_bankjournal":
            case "cas_manualbankjournal":
                return BalanceModelLogBankJ.getInstance(formId);
            case "cas_bankstatement":
            case "cas_bankstatement_manual":
                return BalanceModelLogBankS.getInstance(formId);
            case "cas_resetinitbalance":
                return BalanceModelLogReset.getInstance(formId);
            case "cas_rec_init":
            case "cas_cashmgtinit":
                return BalanceModelLogInit.getInstance(formId);
            case "cas_rec_edcadd":
            case "cas_rec_edc":
                return BalanceModelLogStart.getInstance(formId);
            default:
                return null;
        }
    }
}
