/*
 * Runs analytics work on one thread named StatExecutor, taking runnables from an unbounded queue
 * in the order they are posted.
 */
package com.teltatra.analytics.core.store;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The one analytics thread: stores and uploads run on it in the order they are posted.
 */
public class StatExecutor extends ThreadPoolExecutor {
    /**
     * Volatile for the double-checked creation in getInstance.
     */
    private static volatile StatExecutor instance;

    private StatExecutor() {
        // Core and maximum size 1 with an unbounded LinkedBlockingQueue gives one worker, tasks
        // one after another, and no rejection for a full queue.
        super(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "StatExecutor");
            }
        });
    }

    public static StatExecutor getInstance() {
        if (instance == null) {
            synchronized (StatExecutor.class) {
                if (instance == null) {
                    instance = new StatExecutor();
                }
            }
        }
        return instance;
    }

    public void post(Runnable runnable) {
        execute(runnable);
    }
}
