package kd.bos.threads;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the Cosmic platform's thread pools: a task runs at once on the calling thread (so the request context
 * is the caller's); its failure is logged, as a pooled task's would be.
 */
public class ThreadPools {

    private static final Log logger = LogFactory.getLog(ThreadPools.class);

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        try {
            // The task finishes before this method returns, so the caller waits for it; on the
            // platform it runs on a pool thread instead.
            task.run();
        } catch (RuntimeException e) {
            logger.error("task " + name + " failed", e);
        }
    }

    public static void executeOnce(String name, Runnable task) {
        executeOnceIncludeRequestContext(name, task);
    }
}
