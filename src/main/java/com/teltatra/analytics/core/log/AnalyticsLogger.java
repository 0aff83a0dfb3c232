/*
 * Sends analytics messages under the tag "Analytics": log and debug both go to LogUtils.d, errors
 * to LogUtils.printStackTrace, and warnings straight to Log.w.
 */
package com.teltatra.analytics.core.log;

import android.util.Log;

import com.teltatra.core.utils.LogUtils;

/**
 * Analytics logging behind the library's log switch.
 */
public class AnalyticsLogger {
    private static final String TAG = "Analytics";

    /**
     * Both switches read the same LogUtils flag.
     */
    public static boolean isEnabled() {
        return LogUtils.isLogEnable();
    }

    public static boolean isDebugEnabled() {
        return LogUtils.isLogEnable();
    }

    public static void log(String msg) {
        LogUtils.d(TAG, msg);
    }

    public static void debug(String msg) {
        LogUtils.d(TAG, msg);
    }

    /**
     * Calls Log.w directly rather than through LogUtils.
     */
    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(Throwable e) {
        LogUtils.printStackTrace(e);
    }
}
