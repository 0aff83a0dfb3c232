/*
 * Fluent builder that gathers an action, optional success and failure hooks, one callback, extras,
 * a Handler and an executor, then turns them into a TaskImpl. Each setter returns the builder for
 * chaining, and build() and start() each create a new task from the current settings.
 */
package com.teltatra.core.task;

import android.os.Bundle;
import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public class TaskBuilder<Result> {
    Handler handler;
    ExecutorService executor;
    Callable<TaskExecuteResult<Result>> action;
    Success<Result> success;
    Failure failure;
    TaskCallback<Result> callback;
    Bundle extras;

    public static <Result> TaskBuilder<Result> create() {
        return new TaskBuilder<>();
    }

    public static <Result> TaskBuilder<Result> create(Callable<TaskExecuteResult<Result>> action) {
        return new TaskBuilder<Result>().action(action);
    }

    public static <Result> TaskBuilder<Result> create(Callable<TaskExecuteResult<Result>> action, TaskCallback<Result> callback) {
        return new TaskBuilder<Result>().action(action).callback(callback);
    }

    private TaskBuilder() {}

    /**
     * Each call makes a fresh TaskImpl, which throws NullPointerException if no action was set.
     */
    Task<Result> done() {
        return new TaskImpl<>(this);
    }

    public TaskFuture build() {
        return done();
    }

    /**
     * Builds and starts in one step. Returns false when no executor was given through on(), and
     * calling it twice starts two separate tasks.
     */
    public boolean start() {
        return done().start();
    }

    public TaskBuilder<Result> dispatch(Handler handler) {
        this.handler = handler;
        return this;
    }

    public TaskBuilder<Result> on(ExecutorService executor) {
        this.executor = executor;
        return this;
    }

    public TaskBuilder<Result> extras(Bundle extras) {
        this.extras = extras;
        return this;
    }

    public TaskBuilder<Result> action(Callable<TaskExecuteResult<Result>> action) {
        this.action = action;
        return this;
    }

    public TaskBuilder<Result> action(Runnable action) {
        // Wraps the Runnable so it can be stored as the Callable action.
        this.action = new WrappedRunnable<>(action);
        return this;
    }

    public TaskBuilder<Result> success(Success<Result> success) {
        this.success = success;
        return this;
    }

    public TaskBuilder<Result> failure(Failure failure) {
        this.failure = failure;
        return this;
    }

    /**
     * Only one callback is kept; calling this again replaces the earlier one.
     */
    public TaskBuilder<Result> callback(TaskCallback<Result> callback) {
        this.callback = callback;
        return this;
    }
}
