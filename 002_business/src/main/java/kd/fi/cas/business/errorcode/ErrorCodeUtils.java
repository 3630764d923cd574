/*
 * Wraps the ErrorCode constructor so that every error class creates codes the same way; the
 * private constructor blocks instantiation.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.exception.ErrorCode;

public class ErrorCodeUtils {

    private ErrorCodeUtils() {
    }

    public static ErrorCode create(String code, String message) {
        return new ErrorCode(code, message);
    }
}
