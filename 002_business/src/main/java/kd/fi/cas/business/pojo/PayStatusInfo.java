/*
 * Payment status of one bill: its id, whether it was paid online or offline, and the list of
 * results for its entries. The entry list starts empty rather than null, so callers can add to
 * getEntryStatus() directly. setEntryStatus replaces the list, and passing null makes the getter
 * return null.
 */
package kd.fi.cas.business.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 付款单据的支付状态：支付方式及各分录状态
 */
public class PayStatusInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 单据ID
     */
    private Long id;

    /**
     * 支付方式
     */
    private PayMode payMode;

    /**
     * 分录支付状态
     */
    private List<PayEntryStatusInfo> entryStatus = new ArrayList<>(8);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public PayMode getPayMode() {
        return payMode;
    }

    public void setPayMode(PayMode payMode) {
        this.payMode = payMode;
    }

    public List<PayEntryStatusInfo> getEntryStatus() {
        return entryStatus;
    }

    public void setEntryStatus(List<PayEntryStatusInfo> entryStatus) {
        this.entryStatus = entryStatus;
    }

    /**
     * 支付方式：线上（银企）、线下
     */
    public enum PayMode {
        OnLine, OffLine
    }
}
