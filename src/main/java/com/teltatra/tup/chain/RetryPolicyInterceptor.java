/*
 * Retries the rest of the chain and applies server-requested rate limits. When the request's
 * policy asks for domain switching, a failed or throwing first attempt is retried once with retry
 * mode 1. Status codes 700 to 702 then get one more attempt. Packets whose result code is -9 cause
 * their servant and function to be limited by RequestLimiter. One shared instance is obtained
 * through getInstance.
 */
package com.teltatra.tup.chain;

import com.teltatra.core.utils.LogUtils;
import com.teltatra.tup.TUPInterceptor;
import com.teltatra.tup.limit.RequestLimiter;

import java.io.IOException;
import java.util.List;

public class RetryPolicyInterceptor implements TUPInterceptor {

    private static volatile RetryPolicyInterceptor instance;

    public static RetryPolicyInterceptor getInstance() {
        if (instance == null) {
            synchronized (RetryPolicyInterceptor.class) {
                if (instance == null) {
                    instance = new RetryPolicyInterceptor();
                }
            }
        }
        return instance;
    }

    @Override
    public TUPResponse intercept(TUPInterceptor.Chain chain) throws IOException {
        TUPResponse response = null;
        // Exceptions from the first attempt are swallowed only on this path; exceptions from the
        // retry propagate.
        if (chain.client().policyDispatcher().findPolicy(chain.request().getRequest()).needSwitchDomain()) {
            try {
                response = chain.proceed();
            } catch (Throwable e) {
                LogUtils.printStackTrace(e);
            }
            if (response == null || !response.isSuccessful()) {
                // 触发重试了 累加重试编号
                chain.request().incrementRetryNum();
                // Takes effect only when a later step resolves the URL again through setServer or
                // reset.
                chain.request().setRetryMode(1);
                response = chain.proceed();
            }
        } else {
            response = chain.proceed();
        }
        // Runs after either branch, so a request can be sent up to three times; this attempt's
        // response is kept whatever its code.
        if (response.getStatusCode() >= 700 && response.getStatusCode() <= 702) {
            // 触发重试了 累加重试编号
            chain.request().incrementRetryNum();
            response = chain.proceed();
        }
        List<ResponsePacket> packets = response.getPackets();
        if (packets != null) {
            for (ResponsePacket packet : packets) {
                if (packet.getIntStatus("STATUS_RESULT_CODE", 0) == -9) {
                    // The value is multiplied by 1000 and capped at an hour: 7200 becomes
                    // 7,200,000, capped to 3,600,000. A missing value yields -1000.
                    int retryTime = packet.getIntStatus("RETRY_TIME", -1) * 1000;
                    if (retryTime > 60 * 60 * 1000) {
                        //暂定最大1个小时吧
                        retryTime = 60 * 60 * 1000;
                    }
                    RequestLimiter.getInstance().limit(packet.getServantName(), packet.getFuncName(), retryTime);
                }
            }
        }
        return response;
    }
}
