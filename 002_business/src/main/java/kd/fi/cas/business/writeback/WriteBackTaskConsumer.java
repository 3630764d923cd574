package kd.fi.cas.business.writeback;

import java.util.List;

import kd.fi.cas.business.writeback.task.WriteBackTask;

/**
 * 反写任务消费者
 */
public interface WriteBackTaskConsumer {

    /**
     * 消费任务
     */
    <T> T consumeTask(WriteBackTask task);

    <T> T consumeTaskList(List<WriteBackTask> task);

}
