/*
 * Adapts a NileDns to okhttp's Dns interface, passing each lookup to the current instance.
 */
package com.teltatra.nile.dns;

import com.teltatra.core.utils.AssertUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;

public final class NileDnsProxy implements Dns {
    private NileDns mDns;

    public NileDnsProxy(NileDns dns) {
        AssertUtils.notNull(dns, "NileDns config must not be null.");
        mDns = dns;
        dns.init();
    }

    /**
     * Replaces the strategy and runs its init, so lookups after this call use the new instance
     * with its cache ready.
     */
    public void setDns(NileDns dns){
        AssertUtils.notNull(dns, "NileDns config must not be null.");
        mDns = dns;
        dns.init();
    }

    public NileDns getDns(){
        return mDns;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        return mDns.lookup(hostname);
    }
}
