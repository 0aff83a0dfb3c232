/*
 * Listener told when a DAU report starts, succeeds or fails.
 */
package com.teltatra.basic.dau;

public interface DAUReportCallback {
    void onDAUReportStart();

    void onDAUReportSuccess();

    void onDAUReportFail(int code, Throwable throwable);
}
