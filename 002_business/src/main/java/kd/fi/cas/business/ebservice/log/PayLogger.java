/*
 * Writes pay trace entries to the platform log, one line per entry. Entries whose level equals the
 * ERROR value go out at error level and all others at info level. Any failure while writing is
 * caught, so logging never interrupts the payment flow.
 */
package kd.fi.cas.business.ebservice.log;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.ebservice.log.enums.PayLogLevelEnum;

/**
 * 付款跟踪日志记录器：按日志级别输出每张付款单据的跟踪日志，记录失败不影响付款流程
 */
public class PayLogger {

    private final Log log;

    /**
     * Private, so instances come only from create; each one is bound to the log of the given
     * class.
     */
    private PayLogger(Class<?> cls) {
        this.log = LogFactory.getLog(cls);
    }

    public static PayLogger create(Class<?> cls) {
        return new PayLogger(cls);
    }

    /**
     * A null entry is ignored, and a null or unrecognised level is written at info. An error entry
     * that has exception text gets that text on a new line after the entry.
     */
    public void log(PayTraceLog traceLog) {
        if (traceLog == null) {
            return;
        }
        try {
            if (PayLogLevelEnum.ERROR.getValue().equals(traceLog.getLevel())) {
                log.error("pay trace " + traceLog
                        + (traceLog.getException() == null ? "" : "\n" + traceLog.getException()));
            } else {
                log.info("pay trace " + traceLog);
            }
        } catch (Exception e) {
            log.error("pay trace log error:", e);
        }
    }

    /**
     * A null list is ignored; each entry goes through log, so one bad entry cannot stop the
     * others.
     */
    public void logBatch(List<PayTraceLog> traceLogs) {
        if (traceLogs == null) {
            return;
        }
        for (PayTraceLog traceLog : traceLogs) {
            log(traceLog);
        }
    }
}
