/*
 * Provides the shared "cannot be empty" error code; its message has one %s for the field name,
 * which the caller formats.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class BillErrorCode {

    public ErrorCode BILL_CANNOT_NULL() {
        return ErrorCodeUtils.create("BILL_CANNOT_NULL",
                ResManager.loadKDString("%s不能为空！", "BillErrorCode_0", "fi-cas-business"));
    }
}
