/*
 * Serializable pair of payment bill id and entry id linked to a schedule, with a flag saying
 * whether the entry still waits to be scheduled. The flag defaults to false.
 */
package kd.fi.cas.business.paysche.bean;

import java.io.Serializable;

/**
 * 排程单关联的付款单分录
 */
public class PayScheEntryInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 付款单ID
     */
    private Long payId;

    /**
     * 付款单分录ID
     */
    private Long payEntryId;

    /**
     * 是否待排程
     */
    private boolean waitSche;

    public Long getPayId() {
        return payId;
    }

    public void setPayId(Long payId) {
        this.payId = payId;
    }

    public Long getPayEntryId() {
        return payEntryId;
    }

    public void setPayEntryId(Long payEntryId) {
        this.payEntryId = payEntryId;
    }

    public boolean isWaitSche() {
        return waitSche;
    }

    public void setWaitSche(boolean waitSche) {
        this.waitSche = waitSche;
    }
}
