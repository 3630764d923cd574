/*
 * Links one business bill, by id, number and entity, to the journal records built from it for
 * booking.
 */
package kd.fi.cas.pojo.book;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务单据登账信息：业务单据及其生成的日记账
 */
public class BookInfo {

    /**
     * 业务单据ID
     */
    private Long bizId;

    /**
     * 业务单据编号
     */
    private String bizBillNo;

    /**
     * 业务单据标识
     */
    private String bizBillType;

    /**
     * 日记账
     */
    private List<DynamicObject> bookObjs = new ArrayList<>(8);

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

    public String getBizBillType() {
        return bizBillType;
    }

    public void setBizBillType(String bizBillType) {
        this.bizBillType = bizBillType;
    }

    /**
     * Returns the live list, which starts empty rather than null, so journals added here belong to
     * this bill entry.
     */
    public List<DynamicObject> getBookObjs() {
        return bookObjs;
    }

    public void setBookObjs(List<DynamicObject> bookObjs) {
        this.bookObjs = bookObjs;
    }
}
