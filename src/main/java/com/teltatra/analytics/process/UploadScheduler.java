/*
 * Process-wide gate that decides whether an UploadTask runs on the given executor, using the
 * upload and report switches. The first getInstance call fixes the context; later contexts are
 * ignored.
 */
package com.teltatra.analytics.process;

import android.content.Context;

import java.util.concurrent.ExecutorService;

public class UploadScheduler {

    private volatile static UploadScheduler instance;
    private boolean uploadEnabled = true;

    private Context context;

    private boolean reportEnabled = true;

    protected UploadScheduler(Context ctx) {
        context = ctx;
    }

    public static UploadScheduler getInstance(Context ctx) {
        if (instance == null) {
            synchronized (UploadScheduler.class) {
                if (instance == null) {
                    instance = new UploadScheduler(ctx);
                }
            }
        }
        return instance;
    }

    public void submit(UploadTask task, ExecutorService executor) {
        if(task == null) return;

        // Example: with uploads disabled, a DbUploadTask fails at once, while realtime and
        // large-flow tasks still run; with reports disabled, every task fails.
        if ((!task.requiresFlowCheck() && !isUploadEnabled()) || !isReportEnabled()) {
            task.onFinish(false, null);
            return;
        }

        UploadRunnable runnable = new UploadRunnable(context, task);
        executor.execute(runnable);
    }

    synchronized public  void setUploadEnabled(boolean enabled) {
        uploadEnabled = enabled;
    }

    synchronized public  boolean isReportEnabled() {
        return reportEnabled;
    }

    synchronized public  boolean isUploadEnabled() {
        return uploadEnabled;
    }
}
