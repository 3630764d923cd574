/*
 * Builds the error codes raised when booking a bill into the journal: a closed period, a business
 * date later than the booking date, a date outside the set periods or in an adjustment period, and
 * booking the same bill twice.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class JournalErrorCode {

    /**
     * The message says the business date falls in a period that is already closed, so booking is
     * not allowed.
     */
    public ErrorCode JOURNAL_CHG_DATE() {
        return ErrorCodeUtils.create("JOURNAL_CHG_DATE",
                ResManager.loadKDString("业务日期所在期间已结账，不允许登账。", "JournalErrorCode_0", "fi-cas-business"));
    }

    public ErrorCode BIZDATE_LARGETHAN_SYSDATE() {
        return ErrorCodeUtils.create("BIZDATE_LARGETHAN_SYSDATE",
                ResManager.loadKDString("业务日期不能晚于登账日期！", "JournalErrorCode_1", "fi-cas-business"));
    }

    public ErrorCode BEYONDPERIOD_CANNOT_BOOK() {
        return ErrorCodeUtils.create("BEYONDPERIOD_CANNOT_BOOK",
                ResManager.loadKDString("业务日期不在已设置的会计期间内，不能登账！", "JournalErrorCode_2", "fi-cas-business"));
    }

    public ErrorCode ADJUSTPERIOD_CANNOT_BOOK() {
        return ErrorCodeUtils.create("ADJUSTPERIOD_CANNOT_BOOK",
                ResManager.loadKDString("调整期间不能登账！", "JournalErrorCode_3", "fi-cas-business"));
    }

    /**
     * Blocks booking a bill that is already booked; the message takes no format arguments.
     */
    public ErrorCode JOURNAL_NOT_RE() {
        return ErrorCodeUtils.create("JOURNAL_NOT_RE",
                ResManager.loadKDString("单据已登账，不能重复登账！", "JournalErrorCode_4", "fi-cas-business"));
    }
}
