/*
 * Reruns the inner chain once when the first response failed and client.isMITMAttack flags it.
 * Before the second proceed it bumps the request's retry count and sets retry mode 2. The second
 * response is returned as is, even if it also fails.
 */
package com.teltatra.tup.chain;

import com.teltatra.tup.TUPInterceptor;

import java.io.IOException;

public class MitmRetryInterceptor implements TUPInterceptor {

    private static volatile MitmRetryInterceptor instance = null;

    public static MitmRetryInterceptor getInstance() {
        if (instance == null) {
            synchronized (MitmRetryInterceptor.class) {
                if (instance == null) {
                    instance = new MitmRetryInterceptor();
                }
            }
        }
        return instance;
    }

    @Override
    public TUPResponse intercept(Chain chain) throws IOException {
        TUPResponse response = chain.proceed();
        if (response != null && !response.isSuccessful() && chain.client().isMITMAttack(response)) {
            // Retry once in mode 2 when the failure looks like a man-in-the-middle attack
            chain.request().incrementRetryNum();
            chain.request().setRetryMode(2);
            response = chain.proceed();
        }
        return response;
    }
}
