/*
 * Names the possible outcomes of checking an imported bank statement's opening and closing
 * balances against the system. getResult turns each outcome into a localized message through
 * ResManager.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 银行对账单引入余额校验结果
 */
public enum CheckResultEnum {

    RESULT_A, // 期末余额不一致，或文件只有期初、期末余额之一
    RESULT_B, // 期初余额不一致
    RESULT_C, // 期初期末余额均一致
    RESULT_D, // 文件无期初期末余额
    RESULT_E; // 系统无期初余额

    public String getResult() {
        switch (this) {
            case RESULT_A:
                return ResManager.loadKDString("期末余额校验不通过", "CheckResultEnum_0", "fi-cas-common");
            case RESULT_B:
                return ResManager.loadKDString("期初余额校验不通过", "CheckResultEnum_1", "fi-cas-common");
            case RESULT_C:
                return ResManager.loadKDString("校验通过", "CheckResultEnum_2", "fi-cas-common");
            case RESULT_D:
                return ResManager.loadKDString("文件无期初、期末余额，无法校验", "CheckResultEnum_3", "fi-cas-common");
            // RESULT_E is the only constant that reaches the default branch, so it gives the
            // no-system-opening-balance message. A constant added later would also land here
            // unless it gets its own case.
            default:
                return ResManager.loadKDString("系统无期初余额，无法校验", "CheckResultEnum_4", "fi-cas-common");
        }
    }
}
