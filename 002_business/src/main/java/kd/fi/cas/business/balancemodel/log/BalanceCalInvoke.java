/*
 * Turns a journal or bank-statement form id into a balance-model calculation run on a pooled
 * thread that carries the current request context. Listed form ids trigger a log calculation for
 * their balance type, and any other id triggers the init or anti-init routine. The two private
 * switches list the same form ids and must be changed together.
 */
package kd.fi.cas.business.balancemodel.log;

import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.fi.cas.business.balancemodel.calculate.service.CalculateBalanceServiceService;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;

/**
 * @description： 余额模型调用计算方法
 */
public class BalanceCalInvoke {

    private static final Log log = LogFactory.getLog(BalanceCalInvoke.class);

    /**
     * The type is resolved on the caller's thread, so a null formId throws NullPointerException
     * before anything is scheduled. Matching is case-insensitive, so "CAS_BankJournal" is treated
     * like "cas_bankjournal".
     */
    public static void invokeBalanceCal(String formId) {
        BalanceType balanceType = getBalanceType(formId);
        ThreadPools.executeOnceIncludeRequestContext("invokeBalanceCal", () -> {
            try {
                // Every id for which isOccur returns true also has a BalanceType, so getValue is
                // never called on the null that getBalanceType returns for other ids.
                if (isOccur(formId)) {
                    CalculateBalanceServiceService.getInstance().calculateLog(balanceType.getValue());
                } else {
                    CalculateBalanceServiceService.getInstance().doInitOrAntiInit();
                }
            } catch (Exception e) {
                log.error(StringUtils.join("casBalanceModelLog:", e));
                throw new KDBizException(String.format(ResManager.loadKDString("变更日志记录发生异常，请联系管理员查看日志[traceId:%1$s]。", "BalanceCalInvoke_1", "fi-cas-business", new Object[0]), RequestContext.get().getTraceId()));
            }
        });

    }

    /**
     * Cash journals map to CASH, bank journals to JOURNAL, and statements to STATE. An unknown id
     * gives null, which only the init branch tolerates.
     */
    private static BalanceType getBalanceType(String formId) {
        switch (formId.toLowerCase(Locale.getDefault())) {
            case "cas_cashjournal":
            case "cas_manualcashjournal":
                return BalanceType.CASH;
            case "cas_bankjournal":
            case "cas_manualbankjournal":
                return BalanceType.JOURNAL;
            case "cas_bankstatement":
            case "cas_bankstatement_manual":
            case "cas_downbankstate":
                return BalanceType.STATE;
            default:
                return null;
        }
    }


    /**
     * Returns true for exactly the seven ids known to getBalanceType.
     */
    private static boolean isOccur(String formId) {
        switch (formId.toLowerCase(Locale.getDefault())) {
            case "cas_cashjournal":
            case "cas_manualcashjournal":
            case "cas_bankjournal":
            case "cas_manualbankjournal":
            case "cas_bankstatement":
            case "cas_bankstatement_manual":
            case "cas_downbankstate":
                return true;
            default:
                return false;
        }
    }
}
