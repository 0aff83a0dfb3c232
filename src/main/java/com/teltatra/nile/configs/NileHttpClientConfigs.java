/*
 * Holds the client's DNS strategy, set through Builder, which rejects null and supplies
 * NileDefaultDns when none was given.
 */
package com.teltatra.nile.configs;

import com.teltatra.core.utils.AssertUtils;
import com.teltatra.nile.dns.NileDefaultDns;
import com.teltatra.nile.dns.NileDns;

public class NileHttpClientConfigs {
    NileDns mDns;

    NileHttpClientConfigs() {}

    public NileDns dns() {
        return mDns;
    }

    // Builder
    public static final class Builder {
        NileHttpClientConfigs mClientConfigs = new NileHttpClientConfigs();

        public Builder dns(NileDns dns){
            AssertUtils.notNull(dns, "NileDns config must not be null.");
            mClientConfigs.mDns = dns;
            return this;
        }

        public NileHttpClientConfigs build() {
            // The builder keeps one instance, so a later dns call also changes configs it already
            // built.
            if (mClientConfigs.mDns == null) {
                mClientConfigs.mDns = new NileDefaultDns();
            }
            return mClientConfigs;
        }
    }
}
