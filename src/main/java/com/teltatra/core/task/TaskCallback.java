package com.teltatra.core.task;

import android.os.Bundle;

public interface TaskCallback<Result> {
    void onStarted(TaskFuture<Result> task, Bundle extras);

    void onCancelled(TaskFuture<Result> task, Bundle extras);

    void onFailure(TaskFuture<Result> task, Throwable error, Bundle extras);

    void onSuccess(TaskFuture<Result> task, Result result, Bundle extras);
}
