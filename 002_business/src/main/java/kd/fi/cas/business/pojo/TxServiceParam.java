/*
 * Serializable parameter that holds the write-back tasks handed to a distributed transaction
 * service. WriteBackServiceImpl fills one of these for each group of tasks it registers.
 */
package kd.fi.cas.business.pojo;

import java.io.Serializable;
import java.util.List;

import kd.fi.cas.business.writeback.task.WriteBackTask;

/**
 * 批量反写的分布式事务参数
 */
public class TxServiceParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 反写任务
     */
    private List<WriteBackTask> writeBackTaskList;

    public List<WriteBackTask> getWriteBackTaskList() {
        return writeBackTaskList;
    }

    public void setWriteBackTaskList(List<WriteBackTask> writeBackTaskList) {
        this.writeBackTaskList = writeBackTaskList;
    }
}
