package com.teltatra.nile.dns;

import java.util.Collections;
import java.util.List;

/**
 * The DNS used until {@link com.teltatra.nile.NileHttpClient#setDns} is called: every host goes
 * to the system resolver.
 */
public class NileDefaultDns extends NileDns {

    @Override
    public List<Integer> resolverTypes() {
        return Collections.singletonList(TYPE_SYSTEM);
    }

    @Override
    public boolean resolverEnable(int type, String domain) {
        return true;
    }

    @Override
    public boolean canUse(String domain) {
        return false;
    }
}
