/*
 * A KDBizException subclass with a message-only constructor, giving batch save failures their own
 * exception type.
 */
package kd.fi.cas.errorcode;

import kd.bos.exception.KDBizException;

/**
 * 批量处理时数据库保存失败
 */
public class KDBatchDealDBException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public KDBatchDealDBException(String message) {
        super(message);
    }
}
