package com.teltatra.core.task;

import java.util.concurrent.Callable;

/**
 * Runs a Runnable as a task action; finishing without an exception is a success with no result.
 */
public class WrappedRunnable<Result> implements Callable<TaskExecuteResult<Result>> {
    private final Runnable mRunnable;

    public WrappedRunnable(Runnable runnable) {
        mRunnable = runnable;
    }

    @Override
    public TaskExecuteResult<Result> call() {
        mRunnable.run();
        return TaskExecuteResult.success(null);
    }
}
