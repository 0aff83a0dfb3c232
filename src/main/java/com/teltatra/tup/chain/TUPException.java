/*
 * Extends IOException so interceptors can throw it from intercept without wrapping. Callers read
 * the numeric code through getCode.
 */
package com.teltatra.tup.chain;

import java.io.IOException;

/**
 * A failed call with its TUP error code.
 */
public class TUPException extends IOException {
    private final int code;

    public TUPException(int code, String message) {
        super(message);
        this.code = code;
    }

    public TUPException(int code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
