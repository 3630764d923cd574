/*
 * Writes info-level messages explaining why a journal was not booked, each prefixed with "book
 * journal: "; the class cannot be instantiated.
 */
package kd.fi.cas.business.journal;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 登账过程日志：记录日记账未生成的原因
 */
public class BookJournalLogger {

    private static final Log logger = LogFactory.getLog(BookJournalLogger.class);

    private BookJournalLogger() {
    }

    public static void log(String message) {
        logger.info("book journal: " + message);
    }
}
