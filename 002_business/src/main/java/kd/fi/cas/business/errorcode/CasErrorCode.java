/*
 * Builds the cash-management error codes for account permission, frozen or closed accounts, and
 * vouchers generated or reviewed from a bill. Each is a new ErrorCode whose message is keyed in
 * the fi-cas-business resource group.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class CasErrorCode {

    public ErrorCode ORG_NOT_ACCTAUTH() {
        return ErrorCodeUtils.create("ORG_NOT_ACCTAUTH",
                ResManager.loadKDString("当前组织没有该账户的使用权限！", "CasErrorCode_0", "fi-cas-business"));
    }

    public ErrorCode ACCT_IS_CLOSE() {
        return ErrorCodeUtils.create("ACCT_IS_CLOSE",
                ResManager.loadKDString("账户已冻结或已销户，不能进行此操作！", "CasErrorCode_1", "fi-cas-business"));
    }

    public ErrorCode VOUCHER_NOT_CHECK() {
        return ErrorCodeUtils.create("VOUCHER_NOT_CHECK",
                ResManager.loadKDString("单据已生成凭证，请先删除凭证再进行此操作！", "CasErrorCode_2", "fi-cas-business"));
    }

    /**
     * Differs from VOUCHER_NOT_CHECK: this one covers a voucher that is already reviewed, and asks
     * for the review to be cancelled rather than the voucher deleted.
     */
    public ErrorCode VOUCHER_NOT_CHECKED() {
        return ErrorCodeUtils.create("VOUCHER_NOT_CHECKED",
                ResManager.loadKDString("单据生成的凭证已复核，请先取消复核再进行此操作！", "CasErrorCode_3", "fi-cas-business"));
    }
}
