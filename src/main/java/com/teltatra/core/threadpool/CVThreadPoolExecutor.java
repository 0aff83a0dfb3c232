package com.teltatra.core.threadpool;

import java.util.concurrent.Callable;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fixed-size pool whose waiting work runs in PriorityComparator.DEFAULT order. Submitted work is
 * wrapped in CVFutureTask, so the comparator sees the priority of the task itself. Refused work
 * goes to the CVRejectedExecutionHandler, or throws when there is none.
 */
public class CVThreadPoolExecutor extends ThreadPoolExecutor implements CVExecutorService {

    @SuppressWarnings("unchecked")
    public CVThreadPoolExecutor(final String name, int poolSize, final CVRejectedExecutionHandler handler) {
        super(poolSize, poolSize, 60, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(11, PriorityComparator.DEFAULT),
                new ThreadFactory() {
                    private final AtomicInteger mCount = new AtomicInteger();

                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(r, name + "-" + mCount.incrementAndGet());
                    }
                });
        allowCoreThreadTimeOut(true);
        setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                if (handler == null) {
                    throw new RejectedExecutionException(name + " rejected " + r);
                }
                handler.rejectedExecution(r, CVThreadPoolExecutor.this);
            }
        });
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        return new CVFutureTask<>(runnable, value);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
        return new CVFutureTask<>(callable);
    }
}
