/*
 * Mutable holder for where a journal line came from: a source type plus two numbers, with plain
 * getters and setters that neither check nor convert values and leave every field null until set.
 */
package kd.fi.cas.business.journal;

/**
 * 流水的业务单据来源类型、单据编号和凭证字号
 */
public class SourceNumber {

    /**
     * 业务单据类型
     */
    private String sourceType;

    /**
     * 业务单据编号（来源为凭证时为凭证号）
     */
    private String billno;

    /**
     * 凭证字号
     */
    private String voucherNo;

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }
}
