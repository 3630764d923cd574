/*
 * Turns a list of pay bill data objects into one PayTraceLog each, copying the same level, step,
 * title, content and exception onto every record; the resulting list is the form
 * PayLogger.logBatch accepts.
 */
package kd.fi.cas.business.ebservice.log.builder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.business.ebservice.log.PayTraceLog;

/**
 * 按付款单据构建付款跟踪日志：每张单据一条
 */
public class PayTraceLogPayBillBuilder {

    private final List<DynamicObject> payBillList;

    private final String level;

    private final String step;

    private final String title;

    private final String content;

    private final Exception exception;

    /**
     * @param payBillList 付款单据
     * @param level       日志级别
     * @param step        步骤
     * @param title       标题
     * @param content     内容
     * @param exception   异常，可为 null
     */
    public PayTraceLogPayBillBuilder(List<DynamicObject> payBillList, String level, String step, String title,
                                     String content, Exception exception) {
        this.payBillList = payBillList;
        this.level = level;
        this.step = step;
        this.title = title;
        this.content = content;
        this.exception = exception;
    }

    public List<PayTraceLog> build() {
        // Sized to the bill count; a null bill list yields an empty list instead of failing.
        List<PayTraceLog> logs = new ArrayList<>(payBillList == null ? 0 : payBillList.size());
        if (payBillList == null) {
            return logs;
        }
        // The stack trace is rendered once and a single Date is shared, so every record from one
        // build carries identical exception text and time.
        String stackTrace = exception == null ? null : ExceptionUtils.getExceptionStackTraceMessage(exception);
        Date now = new Date();
        for (DynamicObject payBill : payBillList) {
            PayTraceLog log = new PayTraceLog();
            // Uses the primary key when it is a Long, and otherwise falls back to reading the "id"
            // field as a long.
            log.setBillId(payBill.getPkValue() instanceof Long ? (Long) payBill.getPkValue() : payBill.getLong("id"));
            log.setBillNo(payBill.getString("billno"));
            log.setEntityName(payBill.getDataEntityType().getName());
            log.setLevel(level);
            log.setStep(step);
            log.setTitle(title);
            log.setContent(content);
            log.setException(stackTrace);
            log.setCreateTime(now);
            logs.add(log);
        }
        return logs;
    }
}
