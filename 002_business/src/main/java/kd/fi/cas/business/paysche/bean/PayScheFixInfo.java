/*
 * Serializable input for correcting one payment schedule: its id, the PaySchePayInfo for its
 * payment, and the PayScheEntryInfo entries linked to it. payInfo starts null. The entry list
 * starts empty, and its getter returns the list itself for callers to fill.
 */
package kd.fi.cas.business.paysche.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 排程单待修正信息
 */
public class PayScheFixInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 付款排程单ID
     */
    private Long payScheId;

    /**
     * 付款排程信息
     */
    private PaySchePayInfo payInfo;

    /**
     * 排程单关联的付款单分录
     */
    private List<PayScheEntryInfo> entryInfoList = new ArrayList<>(4);

    public Long getPayScheId() {
        return payScheId;
    }

    public void setPayScheId(Long payScheId) {
        this.payScheId = payScheId;
    }

    public PaySchePayInfo getPayInfo() {
        return payInfo;
    }

    public void setPayInfo(PaySchePayInfo payInfo) {
        this.payInfo = payInfo;
    }

    public List<PayScheEntryInfo> getEntryInfoList() {
        return entryInfoList;
    }

    public void setEntryInfoList(List<PayScheEntryInfo> entryInfoList) {
        this.entryInfoList = entryInfoList;
    }
}
