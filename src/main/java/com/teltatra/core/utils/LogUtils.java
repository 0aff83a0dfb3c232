package com.teltatra.core.utils;

import android.util.Log;

/**
 * Debug logging through android.util.Log. The one switch is the log level of TAG, so
 * "setprop log.tag.Teltatra DEBUG" turns it on.
 */
public class LogUtils {
    public static final String TAG = "Teltatra";

    public static boolean isLogEnable() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void d(String tag, String msg) {
        if (isLogEnable()) {
            Log.d(tag, msg);
        }
    }

    public static void test(String tag, String msg) {
        d(tag, msg);
    }

    public static void e(String tag, Throwable e) {
        Log.e(tag, e.getMessage(), e);
    }

    public static void printStackTrace(Throwable e) {
        Log.w(TAG, e);
    }
}
