/*
 * Builds a fixed table at construction. IMPORTANT gets 10 s connect and 15 s read timeouts, 2
 * retries, high priority and domain switching. NORMAL is the same with 1 retry and normal
 * priority. LOW_PRIORITY gets 15 s and 30 s, no retries, low priority and no switching.
 */
package com.teltatra.tup.policy;

import com.teltatra.core.threadpool.PriorityComparable;
import com.teltatra.tup.ATUPRequest;

import java.util.EnumMap;
import java.util.Map;

/**
 * One TUPPolicy per ATUPRequest.Policy.
 */
public class TUPPolicyDispatcher {
    private final Map<ATUPRequest.Policy, TUPPolicy> policies = new EnumMap<>(ATUPRequest.Policy.class);

    public TUPPolicyDispatcher() {
        policies.put(ATUPRequest.Policy.IMPORTANT,
                new TUPPolicy(new TUPTimeout(10000, 15000), 2, PriorityComparable.Priority.HIGH, true));
        policies.put(ATUPRequest.Policy.NORMAL,
                new TUPPolicy(new TUPTimeout(10000, 15000), 1, PriorityComparable.Priority.NORMAL, true));
        policies.put(ATUPRequest.Policy.LOW_PRIORITY,
                new TUPPolicy(new TUPTimeout(15000, 30000), 0, PriorityComparable.Priority.LOW, false));
    }

    public TUPPolicy findPolicy(ATUPRequest request) {
        // EnumMap gives null for a policy without an entry, including a null policy().
        return policies.get(request.policy());
    }
}
