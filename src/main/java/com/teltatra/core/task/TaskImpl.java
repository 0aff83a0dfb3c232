/*
 * Task built from a TaskBuilder: onExecute calls the builder's action, and the optional success
 * and failure hooks run before the base class notifies registered callbacks.
 */
package com.teltatra.core.task;

import java.util.concurrent.Callable;

final class TaskImpl<Result> extends Task<Result> {
    public final Callable<TaskExecuteResult<Result>> action;
    public final Success<Result> success;
    public final Failure failure;

    public TaskImpl(TaskBuilder<Result> builder) {
        // Checked first so a task with no action fails when it is built rather than later in
        // run().
        if (builder.action == null) {
            throw new NullPointerException("action can not be null.");
        }

        action = builder.action;
        success = builder.success;
        failure = builder.failure;
        setExtras(builder.extras);
        // A builder with no callback passes null, which addCallback ignores.
        addCallback(builder.callback);
        setHandler(builder.handler);
        setExecutor(builder.executor);
    }

    @Override
    public TaskExecuteResult<Result> onExecute() throws Exception {
        return action.call();
    }

    @Override
    void onTaskSuccess(Result result) {
        if (isCancelled()) {
            return;
        }
        // The hook runs directly on the thread calling onTaskSuccess, not through the Handler, and
        // before the status becomes 4.
        if (success != null) {
            success.onSuccess(result, mExtras);
        }
        super.onTaskSuccess(result);
    }

    @Override
    void onTaskFailure(Throwable error) {
        if (isCancelled()) {
            return;
        }

        if (failure != null) {
            failure.onFailure(error, mExtras);
        }
        super.onTaskFailure(error);
    }
}
