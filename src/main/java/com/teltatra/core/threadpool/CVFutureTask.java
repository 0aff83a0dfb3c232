/*
 * FutureTask that keeps the wrapped Callable or Runnable in task, so PriorityComparator can read
 * its priority and sequence.
 */
package com.teltatra.core.threadpool;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class CVFutureTask<V> extends FutureTask<V> {
    public Object task;

    public CVFutureTask(Callable<V> c) {
        super(c);
        task = c;
    }

    public CVFutureTask(Runnable run, V result) {
        super(run, result);
        task = run;
    }

}
