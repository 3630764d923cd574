/*
 * Serializable parameter for a distributed transaction that writes receipt bills back to
 * receivables. It holds the receipt bill ids and the operate string, which the field comment
 * limits to rec or cancelRec.
 */
package kd.fi.cas.business.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * 收款单反写应收的分布式事务参数
 */
public class RecParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 收款单ID
     */
    private List<Long> ids;

    /**
     * 操作：rec 收款，cancelRec 取消收款
     */
    private String operate;

    public List<Long> getIds() {
        return ids;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }
}
