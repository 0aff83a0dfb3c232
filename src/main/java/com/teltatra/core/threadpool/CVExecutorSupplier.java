package com.teltatra.core.threadpool;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * The shared pools: background work, core work (the SDK's own requests and callbacks) and the main
 * thread.
 */
public class CVExecutorSupplier {
    private static volatile CVExecutorSupplier sInstance;
    private final CVExecutorService mBackgroundExecutor = new CVThreadPoolExecutor("cv-background", 4, null);
    private final CVExecutorService mCoreExecutor = new CVThreadPoolExecutor("cv-core", 2, null);
    private final MainThreadExecutor mMainThreadExecutor = new MainThreadExecutor();

    public static CVExecutorSupplier getInstance() {
        if (sInstance == null) {
            synchronized (CVExecutorSupplier.class) {
                if (sInstance == null) {
                    sInstance = new CVExecutorSupplier();
                }
            }
        }
        return sInstance;
    }

    public static CVExecutorService forBackgroundTasks() {
        return getInstance().mBackgroundExecutor;
    }

    public static CVExecutorService forCoreTasks() {
        return getInstance().getCoreTaskExecutor();
    }

    /**
     * The looper of a started background thread, for work that finishes quickly.
     */
    public static Looper getLooperForRunShortTime() {
        return CoreHandlerThread.getInstance().getLooper();
    }

    public CVExecutorService getCoreTaskExecutor() {
        return mCoreExecutor;
    }

    public MainThreadExecutor getMainThreadExecutor() {
        return mMainThreadExecutor;
    }

    public static class MainThreadExecutor implements Executor {
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            mHandler.post(command);
        }

        public void execute(Runnable command, long delayMs) {
            mHandler.postDelayed(command, delayMs);
        }
    }
}
