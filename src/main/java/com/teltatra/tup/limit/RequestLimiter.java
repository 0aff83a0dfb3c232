/*
 * Process-wide singleton. It maps each "servant/func" key to an elapsedRealtime deadline, and
 * ProtocolInterceptor consults it before a call.
 */
package com.teltatra.tup.limit;

import android.os.SystemClock;

import com.teltatra.tup.ATUPRequest;
import com.teltatra.tup.TUPMultiRequest;
import com.teltatra.tup.TUPRequest;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Servant/function pairs the server asked not to call for a while.
 */
public class RequestLimiter {
    private static volatile RequestLimiter instance;
    private final Map<String, Long> limitedUntil = new ConcurrentHashMap<>();

    public static RequestLimiter getInstance() {
        if (instance == null) {
            synchronized (RequestLimiter.class) {
                if (instance == null) {
                    instance = new RequestLimiter();
                }
            }
        }
        return instance;
    }

    public void limit(String servant, String func, int ms) {
        // elapsedRealtime keeps counting through sleep and ignores wall-clock changes. A new limit
        // replaces the old deadline, even a shorter one. Example: at 1000 with ms 5000, the pair
        // is limited until 6000.
        limitedUntil.put(servant + "/" + func, SystemClock.elapsedRealtime() + ms);
    }

    /**
     * Whether the request, or any request of a batch, is still limited.
     */
    public boolean isLimited(ATUPRequest request) {
        // Any request type other than these two gets an empty list and is never limited.
        List<TUPRequest> requests = request instanceof TUPMultiRequest ? ((TUPMultiRequest) request).requests()
                : request instanceof TUPRequest ? Collections.singletonList((TUPRequest) request)
                : Collections.<TUPRequest>emptyList();
        for (TUPRequest item : requests) {
            Long until = limitedUntil.get(item.serverName() + "/" + item.funcName());
            // Strictly less, so a call at exactly the deadline passes. Expired entries stay in the
            // map and are only ignored.
            if (until != null && SystemClock.elapsedRealtime() < until) {
                return true;
            }
        }
        return false;
    }
}
