/*
 * Holds one business bill that failed the book-entry check, with its id, number and the message
 * shown for it.
 */
package kd.fi.cas.pojo.book;

/**
 * 登账检查不通过的业务单据及提示
 */
public class BookCheckResult {

    /**
     * 业务单据ID
     */
    private Long bizId;

    /**
     * 业务单据编号
     */
    private String bizBillNo;

    /**
     * 提示信息
     */
    private String info;

    /**
     * The id is boxed and null until set.
     */
    public Long getBizId() {
        return bizId;
    }

    public void setBizId(Long bizId) {
        this.bizId = bizId;
    }

    public String getBizBillNo() {
        return bizBillNo;
    }

    public void setBizBillNo(String bizBillNo) {
        this.bizBillNo = bizBillNo;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
