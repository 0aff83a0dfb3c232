/*
 * Base for one-shot background jobs: start() submits the task to its executor, run() calls the
 * subclass's onExecute and turns the outcome into started, failure or success notifications, and
 * cancel() can stop it from another thread. mStatus moves from 0 (new) to 1 (running) and ends at
 * 2 (cancelled), 3 (failed) or 4 (succeeded). Status checks and changes in cancel and the start
 * and finish hooks happen under the task's own lock, so only one end state wins. Registered
 * callbacks run on the Handler's thread when one is set, otherwise on the thread that changed the
 * status. Each task also carries a priority and a creation sequence for ordering in a priority
 * queue.
 */
package com.teltatra.core.task;

import android.os.Bundle;
import android.os.Handler;

import com.teltatra.core.threadpool.PriorityComparable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Task<Result> implements TaskFuture<Result>, Runnable, PriorityComparable {
    /**
     * Shared by all tasks, so each new task gets a sequence one higher than the task created
     * before it, starting at 1.
     */
    private static AtomicInteger sSequenceGenerator = new AtomicInteger();
    private List<TaskCallback<Result>> mCallbacks;
    ExecutorService mTaskExecutor;
    public Bundle mExtras;
    private Handler mHandler;
    /**
     * Volatile so isCancelled and isFinished see a status written on another thread without taking
     * the lock.
     */
    private volatile int mStatus = 0;
    public Integer mSequence;
    /**
     * Volatile so the value written in start() is visible to other threads calling start().
     */
    private volatile boolean mConsumed;
    private Future<?> mFuture;

    public Task() {
        mSequence = sSequenceGenerator.incrementAndGet();
        mCallbacks = new ArrayList<>();
    }

    @Override
    public boolean start() {
        if (mConsumed) {
            throw new IllegalStateException("task has been executed already");
        }
        if (mTaskExecutor != null) {
            // The Future is kept only for cancel(). Without an executor nothing is submitted,
            // mConsumed stays false and start() returns false, so the task can be started again
            // after setExecutor.
            mFuture = mTaskExecutor.submit(this);
            mConsumed = true;
        }

        return mConsumed;
    }

    @Override
    public boolean cancel() {
        // Status 2, 3 or 4 blocks cancelling. A task that is new, queued or running can still be
        // cancelled once. The check and the change of status are one step under the task's lock, so
        // a task finishing on another thread ends either cancelled or finished, not both.
        synchronized (this) {
            if (isFinished() || isCancelled()) {
                return false;
            }
            mStatus = 2;
        }

        // Null when the task was never submitted. cancel(false) does not interrupt an onExecute
        // that is already running; run() instead checks the status after onExecute returns and
        // drops the outcome.
        if (mFuture != null) {
            mFuture.cancel(false);
        }
        // Runs after the lock is released, so callback code never runs while the task's lock is
        // held.
        onTaskCancelled();
        return true;
    }

    @Override
    public boolean isCancelled() {
        return mStatus == 2;
    }

    @Override
    public boolean isFinished() {
        return (mStatus == 3 || mStatus == 4);
    }

    @Override
    public int getStatus() {
        return mStatus;
    }

    @Override
    public void addCallback(TaskCallback<Result> callback) {
        // A null callback is ignored, and a callback equal to one already registered is added only
        // once.
        if (callback == null) {
            return;
        }
        synchronized (mCallbacks) {
            if (mCallbacks.contains(callback)) {
                return;
            }
            mCallbacks.add(callback);
        }
    }

    @Override
    public void removeCallback(TaskCallback<Result> callback) {
        if (mCallbacks != null) {
            synchronized (mCallbacks) {
                mCallbacks.remove(callback);
            }
        }
    }

    @Override
    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void setExtras(Bundle extras) {
        mExtras = extras;
    }

    @Override
    public void setExecutor(ExecutorService executor) {
        this.mTaskExecutor = executor;
    }

    @Override
    public final void run() {
        // A task cancelled while still queued returns here without any onStarted, onFailure or
        // onSuccess notice.
        if (isCancelled()) {
            return;
        }
        onTaskStarted();
        Exception exception = null;
        TaskExecuteResult<Result> result = null;

        try {
            result = onExecute();
        } catch (Exception e) {
            exception = e;
        }

        // If cancel() ran while onExecute was working, the outcome is dropped and only the cancel
        // notice is sent.
        if (!isCancelled()) {
            // A null result, or one whose isSuccess() is false, reports failure with a null error;
            // only an exception thrown by onExecute gives a non-null error.
            if (exception != null || result == null || !result.isSuccess()) {
                onTaskFailure(exception);
            } else {
                onTaskSuccess(result.getResult());
            }
        }

    }

    /**
     * Runs on the executor's thread. Returning null, returning an unsuccessful result or throwing
     * all count as failure.
     */
    public abstract TaskExecuteResult<Result> onExecute() throws Exception;

    @Override
    public PriorityComparable.Priority priority() {
        // Subclasses may override this to move ahead of or behind NORMAL tasks in a priority
        // queue.
        return Priority.NORMAL;
    }

    @Override
    public int sequence() {
        return mSequence;
    }

    void onTaskCancelled() {
        mStatus = 2;
        if (mCallbacks != null) {
            // With a Handler, callbacks run later on its thread and read mExtras at that time;
            // without one they run right here on the caller's thread.
            if (mHandler != null) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        List<TaskCallback<Result>> callbacks;
                        // The list is copied under its lock and iterated outside it, so a callback
                        // can add or remove callbacks without breaking the loop.
                        synchronized (mCallbacks) {
                            callbacks = new ArrayList<>(mCallbacks);
                        }
                        for (TaskCallback<Result> callback : callbacks) {
                            callback.onCancelled(Task.this, mExtras);
                        }
                    }
                });
            } else {
                List<TaskCallback<Result>> callbacks;
                synchronized (mCallbacks) {
                    callbacks = new ArrayList<>(mCallbacks);
                }
                for (TaskCallback<Result> callback : callbacks) {
                    callback.onCancelled(this, mExtras);
                }
            }

        }
    }

    void onTaskStarted() {
        // Skipped if a cancel took the lock first, so onStarted never follows onCancelled.
        synchronized (this) {
            if (isCancelled()) {
                return;
            }
            mStatus = 1;
        }
        if (mHandler != null) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    List<TaskCallback<Result>> callbacks;
                    synchronized (mCallbacks) {
                        callbacks = new ArrayList<>(mCallbacks);
                    }
                    for (TaskCallback<Result> callback : callbacks) {
                        callback.onStarted(Task.this, mExtras);
                    }
                }
            });
        } else {
            List<TaskCallback<Result>> callbacks;
            synchronized (mCallbacks) {
                callbacks = new ArrayList<>(mCallbacks);
            }
            for (TaskCallback<Result> callback : callbacks) {
                callback.onStarted(this, mExtras);
            }
        }
    }

    void onTaskFailure(final Throwable error) {
        // A cancel that took the lock first suppresses the failure notice; once status is 3,
        // cancel() returns false.
        synchronized (this) {
            if (isCancelled()) {
                return;
            }
            mStatus = 3;
        }
        if (mHandler != null) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    List<TaskCallback<Result>> callbacks;
                    synchronized (mCallbacks) {
                        callbacks = new ArrayList<>(mCallbacks);
                    }

                    for (TaskCallback<Result> callback : callbacks) {
                        callback.onFailure(Task.this, error, mExtras);
                    }
                }
            });
        } else {
            List<TaskCallback<Result>> callbacks;
            synchronized (mCallbacks) {
                callbacks = new ArrayList<>(mCallbacks);
            }
            for (TaskCallback<Result> callback : callbacks) {
                callback.onFailure(this, error, mExtras);
            }
        }
    }

    void onTaskSuccess(final Result result) {
        // Same race rule as failure: a cancel that gets here first wins, and once status is 4 the
        // task can no longer be cancelled.
        synchronized (this) {
            if (isCancelled()) {
                return;
            }
            mStatus = 4;
        }
        if (mHandler != null) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    List<TaskCallback<Result>> callbacks;
                    synchronized (mCallbacks) {
                        callbacks = new ArrayList<>(mCallbacks);
                    }
                    for (TaskCallback<Result> callback : callbacks) {
                        callback.onSuccess(Task.this, result, mExtras);
                    }
                }
            });
        } else {
            List<TaskCallback<Result>> callbacks;
            synchronized (mCallbacks) {
                callbacks = new ArrayList<>(mCallbacks);
            }
            for (TaskCallback<Result> callback : callbacks) {
                callback.onSuccess(this, result, mExtras);
            }
        }
    }
}
