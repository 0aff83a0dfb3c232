package com.teltatra.tup.policy;

/**
 * Timeouts of one HTTP attempt, in milliseconds.
 */
public class TUPTimeout {
    public final int connectTimeout;
    public final int readTimeout;

    public TUPTimeout(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }
}
