/*
 * Runs as a singleton chain step. A throttled call fails with code -9, and a missing server config
 * fails with -5000. Otherwise the chosen TUPServer is stored on the RequestContext before the
 * chain proceeds.
 */
package com.teltatra.tup.chain;

import com.teltatra.tup.ATUPRequest;
import com.teltatra.tup.TUPInterceptor;
import com.teltatra.tup.TUPServerConfig;
import com.teltatra.tup.limit.RequestLimiter;

import java.io.IOException;

/**
 * Refuses a call the server has throttled, then sets the server the call goes to, for the client's
 * environment. Holds no per-call state.
 */
public class ProtocolInterceptor implements TUPInterceptor {

    private static volatile ProtocolInterceptor instance = null;

    /**
     * Double-checked creation. The volatile field lets the inner check see an instance made by
     * another thread, so only one instance is built.
     */
    public static ProtocolInterceptor getInstance() {
        if (instance == null) {
            synchronized (ProtocolInterceptor.class) {
                if (instance == null) {
                    instance = new ProtocolInterceptor();
                }
            }
        }
        return instance;
    }

    @Override
    public TUPResponse intercept(Chain chain) throws IOException {
        RequestContext request = chain.request();
        ATUPRequest req = request.getRequest();
        if (RequestLimiter.getInstance().isLimited(req)) {
            throw new TUPException(-9, "request limited : " + req.requestId());
        }
        TUPServerConfig serverConfig = chain.client().serverConfig();
        if (serverConfig == null) {
            throw new TUPException(-5000, "no server config");
        }
        // getServer gets both the environment and the request, so it can pick a different server
        // per request.
        request.setServer(serverConfig.getServer(chain.client().config().getEnvironment(), req));
        return chain.proceed();
    }
}
