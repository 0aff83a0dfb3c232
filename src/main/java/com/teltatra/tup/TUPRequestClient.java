/*
 * Holds what every call made through one client shares. That covers a composite listener, a fixed
 * list of outer interceptors, the policy table, config, the shared HTTP client and the server
 * config. The server config can be replaced at any time.
 */
package com.teltatra.tup;

import com.teltatra.nile.NileHttpClient;
import com.teltatra.tup.chain.CompositeEventListener;
import com.teltatra.tup.chain.RetryPolicyInterceptor;
import com.teltatra.tup.chain.TUPResponse;
import com.teltatra.tup.policy.TUPPolicyDispatcher;

import java.util.Collections;
import java.util.List;

/**
 * What every call of the client shares: its listeners, its outer interceptors, policies, config,
 * HTTP client and server config.
 */
public class TUPRequestClient {
    private final CompositeEventListener eventListener = new CompositeEventListener();
    /**
     * The list is immutable, holding only the retry interceptor; adding to interceptors() throws
     * UnsupportedOperationException.
     */
    private final List<TUPInterceptor> interceptors =
            Collections.<TUPInterceptor>singletonList(RetryPolicyInterceptor.getInstance());
    private final TUPPolicyDispatcher policyDispatcher = new TUPPolicyDispatcher();
    private final TUPConfig config = new TUPConfig();
    /**
     * volatile, so a config set on one thread is seen by calls running on others.
     */
    private volatile TUPServerConfig serverConfig;

    public CompositeEventListener eventListener() {
        return eventListener;
    }

    public List<TUPInterceptor> interceptors() {
        return interceptors;
    }

    public TUPPolicyDispatcher policyDispatcher() {
        return policyDispatcher;
    }

    public TUPConfig config() {
        return config;
    }

    public NileHttpClient httpClient() {
        return NileHttpClient.getInstance();
    }

    public TUPServerConfig serverConfig() {
        return serverConfig;
    }

    public void setServerConfig(TUPServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    public boolean isMITMAttack(TUPResponse response) {
        // Reads the field once so the null check and the call use the same config. Without a
        // config, no response counts as a MITM answer.
        TUPServerConfig current = serverConfig;
        return current != null && current.isMITMAttack(response);
    }

    public TUPRSAPublicKey rsaPublicKey() {
        TUPServerConfig current = serverConfig;
        // Null without a config, which RsaEncryptor.prepare takes as sending the call unencrypted.
        return current == null ? null : current.getRsaPublicKey();
    }
}
