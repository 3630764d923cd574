/*
 * Holds one trace record for a single payment bill at one step: the bill's ID, number and entity
 * name, the level, step, title, content, exception text and creation time.
 * PayTraceLogPayBillBuilder fills it, and PayLogger writes it through toString and adds the
 * exception text separately.
 */
package kd.fi.cas.business.ebservice.log;

import java.util.Date;

/**
 * 付款跟踪日志：一张付款单据在生成银行单据、签名、提交银企各步骤的记录
 */
public class PayTraceLog {

    private Long billId;

    private String billNo;

    private String entityName;

    /**
     * 日志级别，取值见 PayLogLevelEnum
     */
    private String level;

    /**
     * 步骤，取值见 PayTraceLogStepEmum
     */
    private String step;

    private String title;

    private String content;

    /**
     * 异常堆栈，无异常时为 null
     */
    private String exception;

    private Date createTime;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    /**
     * Formats step, entity, number, ID and title, and appends ": content" only when content is
     * non-null. For example, step pay, entity paybill, number PB01, ID 7, title submit and content
     * ok give "[pay] paybill PB01(7) submit: ok". Level, exception and time are left out, and
     * other null fields print as "null".
     */
    @Override
    public String toString() {
        return "[" + step + "] " + entityName + " " + billNo + "(" + billId + ") " + title
                + (content == null ? "" : ": " + content);
    }
}
