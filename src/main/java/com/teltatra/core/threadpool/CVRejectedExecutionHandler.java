package com.teltatra.core.threadpool;

/**
 * Callback taking a rejected runnable and the executor that rejected it.
 */
public interface CVRejectedExecutionHandler {
    void rejectedExecution(Runnable r, CVThreadPoolExecutor executor);
}
