/*
 * A lazily created singleton that owns one TUPRequestClient and routes every new call, server
 * config and event listener through it, so all calls share the same settings.
 */
package com.teltatra.tup;

import com.teltatra.tup.chain.RealCall;
import com.teltatra.tup.chain.RequestContext;

/**
 * The app's entry to TUP calls, over one shared client.
 */
public class TUPClientProxy {
    /**
     * The field is volatile so that the double-checked locking in getInstance never hands out a
     * partly constructed instance.
     */
    private static volatile TUPClientProxy sInstance;
    private final TUPRequestClient client = new TUPRequestClient();

    private TUPClientProxy() {
    }

    public static TUPClientProxy getInstance() {
        if (sInstance == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating an instance.
            synchronized (TUPClientProxy.class) {
                if (sInstance == null) {
                    sInstance = new TUPClientProxy();
                }
            }
        }
        return sInstance;
    }

    public TUPCall newCall(ATUPRequest request) {
        // Each call gets a fresh RequestContext that wraps the request.
        return RealCall.newCall(client, new RequestContext(request));
    }

    /**
     * Sends the request in the background; its callbacks get the outcome.
     */
    public void enqueue(ATUPRequest request) {
        newCall(request).enqueue();
    }

    public void setServerConfig(TUPServerConfig serverConfig) {
        client.setServerConfig(serverConfig);
    }

    public void addEventListener(TUPEventListener listener) {
        client.eventListener().addListener(listener);
    }
}
