/*
 * Receives an upload's counts, byte totals, outcome and message.
 */
package com.teltatra.analytics.process;

public interface UploadCallback {
    void onUploadResult(int recordCount, int requestCount, long sentBytes, long receivedBytes,
                        boolean succeed, String message);
}
