/*
 * Serializable link between a schedule id, a payment bill id and a payment entry id.
 * SchePushPayBillExecutor creates one for each entry of every bill it pushes or converts, and
 * returns them through getPayScheLink.
 */
package kd.fi.cas.business.paysche.bean;

import java.io.Serializable;

/**
 * 推单生成的排程单与付款单分录关联
 */
public class PushLinkInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 付款排程单ID
     */
    private Long payScheId;

    /**
     * 付款单ID
     */
    private Long payBillId;

    /**
     * 付款单分录ID
     */
    private Long payBillEntryId;

    public Long getPayScheId() {
        return payScheId;
    }

    public void setPayScheId(Long payScheId) {
        this.payScheId = payScheId;
    }

    public Long getPayBillId() {
        return payBillId;
    }

    public void setPayBillId(Long payBillId) {
        this.payBillId = payBillId;
    }

    public Long getPayBillEntryId() {
        return payBillEntryId;
    }

    public void setPayBillEntryId(Long payBillEntryId) {
        this.payBillEntryId = payBillEntryId;
    }
}
