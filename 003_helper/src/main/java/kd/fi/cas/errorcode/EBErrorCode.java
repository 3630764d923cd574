/*
 * Builds platform error codes for push conversions that find no enabled conversion rule. Each call
 * creates a new ErrorCode with a localized message, and the methods are instance methods, so an
 * object is needed to call them.
 */
package kd.fi.cas.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class EBErrorCode {

    public ErrorCode PUSH_NO() {
        return new ErrorCode("PUSH_NO",
                ResManager.loadKDString("没有可用的单据转换规则，请检查转换规则是否已启用。", "EBErrorCode_0", "fi-cas-common"));
    }

    public ErrorCode PUSH_NO_AR() {
        return new ErrorCode("PUSH_NO_AR",
                ResManager.loadKDString("没有生成财务应收单的可用转换规则，请检查转换规则是否已启用。", "EBErrorCode_1", "fi-cas-common"));
    }
}
