/*
 * ExecutorService that also lets callers remove a queued runnable and read its queue.
 */
package com.teltatra.core.threadpool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;

public interface CVExecutorService extends ExecutorService {
    boolean remove(Runnable runnable);

    BlockingQueue<Runnable> getQueue();
}
