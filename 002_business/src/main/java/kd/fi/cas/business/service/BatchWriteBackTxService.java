/*
 * Runs a batch of write-back tasks as an eventual-consistency transaction step. The consumer class
 * named by the first task is loaded and instantiated through reflection, and that consumer handles
 * the whole task list. Success is then recorded against the tasks. On failure, the exception is
 * recorded on a pool thread and rethrown.
 */
package kd.fi.cas.business.service;

import java.util.List;

import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.business.pojo.TxServiceParam;
import kd.fi.cas.business.writeback.WriteBackTaskConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.task.WriteBackTask;

public class BatchWriteBackTxService extends EventualConsistencyService {
    private static final Log logger = LogFactory.getLog(BatchWriteBackTxService.class);

    @Override
    public DtxResponse execute(Object param, Object callbackParam) throws Exception {

        TxServiceParam txServiceParam = (TxServiceParam) param;
        //反写任务
        List<WriteBackTask> writeBackTaskList = txServiceParam.getWriteBackTaskList();

        // Only the first task's consumer name is read, so the list must not be empty and every
        // task in it is handled by that consumer.
        String consumerString = writeBackTaskList.get(0).getConsumerString();

        Class<? extends WriteBackTaskConsumer> taskConsumer =
                (Class<? extends WriteBackTaskConsumer>)Class.forName(consumerString);
        WriteBackTaskConsumer consumerInstance = null;
        try {
            // The consumer class needs an accessible no-argument constructor. Reflection failures
            // are wrapped in a RuntimeException.
            consumerInstance = taskConsumer.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        try {
            // 先反写
            Object transRet = consumerInstance.consumeTaskList(writeBackTaskList);
            // 然后更新记录表
            WriteBackTaskHelper.recordSucc(writeBackTaskList, transRet);
            return null;
        } catch (Exception e) {
            // The failure is logged and recorded against the tasks on a pool thread with the
            // request context. The exception is still rethrown, so the transaction step reports
            // failure either way.
            ThreadPools.executeOnceIncludeRequestContext("logResponseException", () -> {
                logger.info("\u53cd\u5199\u5931\u8d25" + ExceptionUtils.getExceptionStackTraceMessage(e));
                WriteBackTaskHelper.recordException(writeBackTaskList, e);
            });
            throw e;
        }
    }
}
