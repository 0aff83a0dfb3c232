package com.teltatra.tup;

public interface TUPCall {
    /**
     * @return the decoded response, or null when the call failed
     */
    Object execute();

    /**
     * Runs the call on its policy's executor; the request's callbacks get the outcome.
     */
    void enqueue();

    void cancel();

    ATUPRequest request();
}
