package com.teltatra.core.threadpool;

import android.os.HandlerThread;

/**
 * The process-wide background looper for short, ordered work.
 */
public class CoreHandlerThread extends HandlerThread {
    private static volatile CoreHandlerThread sInstance;

    private CoreHandlerThread() {
        super("CoreHandlerThread");
    }

    public static CoreHandlerThread getInstance() {
        if (sInstance == null) {
            synchronized (CoreHandlerThread.class) {
                if (sInstance == null) {
                    CoreHandlerThread thread = new CoreHandlerThread();
                    thread.start();
                    sInstance = thread;
                }
            }
        }
        return sInstance;
    }
}
