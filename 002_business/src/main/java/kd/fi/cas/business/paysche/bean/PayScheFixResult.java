/*
 * Serializable outcome of correcting one payment schedule: the schedule id, an RpcStatus, an error
 * message and the payment entries linked after the correction. It shares payScheId and the
 * PayScheEntryInfo list type with PayScheFixInfo, so results can be matched to requests by
 * schedule id. status is null until set.
 */
package kd.fi.cas.business.paysche.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 排程单修正结果
 */
public class PayScheFixResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 付款排程单ID
     */
    private Long payScheId;

    /**
     * 状态
     */
    private RpcStatus status;

    /**
     * 错误信息
     */
    private String errMsg;

    /**
     * 排程单当前关联的付款单分录
     */
    private List<PayScheEntryInfo> entryList = new ArrayList<>(4);

    public Long getPayScheId() {
        return payScheId;
    }

    public void setPayScheId(Long payScheId) {
        this.payScheId = payScheId;
    }

    public RpcStatus getStatus() {
        return status;
    }

    public void setStatus(RpcStatus status) {
        this.status = status;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public List<PayScheEntryInfo> getEntryList() {
        return entryList;
    }

    public void setEntryList(List<PayScheEntryInfo> entryList) {
        this.entryList = entryList;
    }
}
