package com.teltatra.tup;

import android.os.Bundle;

import com.teltatra.tup.chain.ResponsePacket;
import com.teltatra.tup.chain.ResultHandler;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A request of one or more packets. Its id also orders calls of equal priority; its quality info
 * collects what the call measured.
 */
public abstract class ATUPRequest {
    /**
     * Each has its own timeouts, retries, priority and retry-server switch (see TUPPolicy).
     */
    public enum Policy {
        IMPORTANT, NORMAL, LOW_PRIORITY
    }

    private static final AtomicInteger sRequestId = new AtomicInteger();
    private final int requestId = sRequestId.incrementAndGet();
    private final Bundle qualityInfo = new Bundle();
    private volatile Policy policy = Policy.NORMAL;

    public int requestId() {
        return requestId;
    }

    public Bundle qualityInfo() {
        return qualityInfo;
    }

    public ATUPRequest policy(Policy policy) {
        this.policy = policy;
        return this;
    }

    public Policy policy() {
        return policy;
    }

    /**
     * @return the packets of the request, each carrying the context
     */
    public abstract byte[] encode(Map<String, String> contextData);

    public abstract int getPacketNum();

    /**
     * A new, empty packet for the next part of the response.
     */
    public ResponsePacket getResponsePacket() {
        return new TUPDataPacket();
    }

    /**
     * Decodes the response packets and hands the outcome to the request's callbacks.
     */
    public abstract ResultHandler<Object> transformer();
}
