package com.teltatra.core.task;

import android.os.Bundle;
import android.os.Handler;

import java.util.concurrent.ExecutorService;

public interface TaskFuture<Result> {
    boolean start();

    boolean cancel();

    boolean isCancelled();

    boolean isFinished();

    int getStatus();

    void addCallback(TaskCallback<Result> callback);

    void removeCallback(TaskCallback<Result> callback);

    void setHandler(Handler handler);

    void setExtras(Bundle extras);

    void setExecutor(ExecutorService executor);
}
