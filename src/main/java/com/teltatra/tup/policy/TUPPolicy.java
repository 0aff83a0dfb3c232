package com.teltatra.tup.policy;

import com.teltatra.core.threadpool.CVExecutorService;
import com.teltatra.core.threadpool.CVThreadPoolExecutor;
import com.teltatra.core.threadpool.PriorityComparable;
import com.teltatra.core.utils.LogUtils;
import com.teltatra.tup.ATUPRequest;

/**
 * How the calls of one ATUPRequest.Policy are sent: timeouts, HTTP retries, priority on the shared
 * TUP pool (ordered by PriorityComparator) and whether a failed call switches to the retry server.
 * Outcomes are delivered on the thread that ran the call.
 */
public class TUPPolicy {
    private static final CVExecutorService sExecutor = new CVThreadPoolExecutor("tup", 3, null);

    private final TUPTimeout timeout;
    private final int retryNum;
    private final PriorityComparable.Priority priority;
    private final boolean switchDomain;

    TUPPolicy(TUPTimeout timeout, int retryNum, PriorityComparable.Priority priority, boolean switchDomain) {
        this.timeout = timeout;
        this.retryNum = retryNum;
        this.priority = priority;
        this.switchDomain = switchDomain;
    }

    public TUPTimeout getTimeout(ATUPRequest request) {
        return timeout;
    }

    public int getRetryNum() {
        return retryNum;
    }

    public void execute(Runnable call) {
        sExecutor.execute(call);
    }

    public void delivery(Runnable outcome) {
        outcome.run();
    }

    public void onRequestFinished(ATUPRequest request, int code, long costMs) {
        LogUtils.d("TUPPolicy", "request " + request.requestId() + " finished: " + code + " in " + costMs + " ms");
    }

    public PriorityComparable.Priority priority() {
        return priority;
    }

    public boolean needSwitchDomain() {
        return switchDomain;
    }
}
