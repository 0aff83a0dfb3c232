package com.teltatra.tup;

import com.teltatra.tup.chain.TUPResponse;

/**
 * Events of each call; override the ones of interest.
 */
public class TUPEventListener {

    public void callStart(TUPCall call) {
    }

    public void callSucceeded(TUPCall call) {
    }

    /**
     * @param response the response of a failed chain, or null when the failure came before or
     *                 after it
     */
    public void callFailed(TUPCall call, int statusCode, Throwable error, TUPResponse response) {
    }
}
