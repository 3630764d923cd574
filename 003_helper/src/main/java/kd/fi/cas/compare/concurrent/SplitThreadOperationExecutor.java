/*
 * Splits a list into fixed-size batches, runs the operation on each batch in a per-call thread
 * pool of at most four threads, and joins the batch results in batch order. A single batch runs on
 * the calling thread without a pool. A failing batch ends the call with its exception, and the
 * pool is shut down on every exit.
 */
package kd.fi.cas.compare.concurrent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 分批多线程执行器：把数据按批次大小拆分，各批次在线程池中并行处理，按批次顺序合并结果
 *
 * @param <T> 待处理数据类型
 * @param <R> 处理结果类型
 */
public class SplitThreadOperationExecutor<T, R> {

    private static final Log logger = LogFactory.getLog(SplitThreadOperationExecutor.class);

    private static final int MAX_THREADS = 4;

    /**
     * 分批处理
     *
     * @param dataList  待处理数据
     * @param batchSize 每批数量
     * @param operation 每批的处理逻辑
     * @return 各批次结果按顺序合并
     */
    public List<R> doBatchOperation(List<T> dataList, int batchSize, Function<List<T>, List<R>> operation) {
        if (dataList == null || dataList.isEmpty()) {
            return new ArrayList<>(0);
        }
        // A non-positive batch size puts everything into one batch; for example, 10 items with
        // batchSize 4 give batches of 4, 4 and 2.
        int size = batchSize <= 0 ? dataList.size() : batchSize;
        List<List<T>> batches = new ArrayList<>((dataList.size() + size - 1) / size);
        for (int from = 0; from < dataList.size(); from += size) {
            // Each batch is copied, so workers never share a subList view of the caller's list.
            batches.add(new ArrayList<>(dataList.subList(from, Math.min(from + size, dataList.size()))));
        }
        if (batches.size() == 1) {
            return nullToEmpty(operation.apply(batches.get(0)));
        }

        // The thread count is capped at MAX_THREADS and never exceeds the number of batches.
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(MAX_THREADS, batches.size()));
        try {
            List<Future<List<R>>> futures = new ArrayList<>(batches.size());
            for (List<T> batch : batches) {
                futures.add(pool.submit(() -> operation.apply(batch)));
            }
            List<R> results = new ArrayList<>(dataList.size());
            // Waiting on futures in submission order keeps results in input order even when later
            // batches finish first; a null batch result adds nothing.
            for (Future<List<R>> future : futures) {
                results.addAll(nullToEmpty(future.get()));
            }
            return results;
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting the interruption into a business
            // exception.
            Thread.currentThread().interrupt();
            throw new KDBizException(e.getMessage());
        } catch (ExecutionException e) {
            Throwable cause = e.getCause() == null ? e : e.getCause();
            logger.error("SplitThreadOperationExecutor doBatchOperation error:", cause);
            // A runtime failure from a batch is rethrown unchanged; a checked failure is wrapped
            // with its message.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new KDBizException(cause.getMessage());
        } finally {
            // shutdown lets batches already submitted run to completion after an early exception;
            // it does not cancel them.
            pool.shutdown();
        }
    }

    private List<R> nullToEmpty(List<R> list) {
        return list == null ? Collections.<R>emptyList() : list;
    }
}
