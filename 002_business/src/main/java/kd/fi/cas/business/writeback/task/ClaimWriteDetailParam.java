/*
 * Adds a write/cancel switch and the detail ids to cancel to the transaction-detail write
 * parameter, so one serializable object can describe either direction of a claim write-back.
 */
package kd.fi.cas.business.writeback.task;

/**
 * 认领回写交易明细的分布式事务参数
 */
public class ClaimWriteDetailParam extends WriteDetailParam {

    /**
     * 回写（true）或取消回写（false）
     */
    private Boolean writeOrCancel;

    /**
     * 取消回写的交易明细ID
     */
    private Object[] ids;

    public Boolean getWriteOrCancel() {
        return writeOrCancel;
    }

    public void setWriteOrCancel(Boolean writeOrCancel) {
        this.writeOrCancel = writeOrCancel;
    }

    public Object[] getIds() {
        return ids;
    }

    public void setIds(Object[] ids) {
        this.ids = ids;
    }
}
