package com.teltatra.tup;

public interface TUPMultiRequestObserver {
    /**
     * Called after each sub-request's callback.
     */
    void onSuccess(TUPMultiRequest request);

    void onFailure(TUPMultiRequest request, int code, Throwable error);
}
