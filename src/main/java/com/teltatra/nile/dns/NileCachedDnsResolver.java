package com.teltatra.nile.dns;

import android.content.Context;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * In-memory DNS cache, one record list per host, each record kept until its TTL runs out.
 */
public class NileCachedDnsResolver {

    private final HashMap<String, List<NileDnsData>> mCache = new HashMap<>();

    /**
     * @return the unexpired records of the host, marked as cached, or null when there are none
     */
    public synchronized List<NileDnsData> lookup(Context context, String host) {
        List<NileDnsData> records = mCache.get(host);
        if (records == null) {
            return null;
        }
        List<NileDnsData> result = new ArrayList<>();
        for (NileDnsData data : records) {
            if (!data.isExpired()) {
                // Marked on the stored record too, so findDnsDataByAddress tells a connection
                // made from this answer that it came from the cache.
                data.isCached = true;
                result.add(data);
            }
        }
        if (result.isEmpty()) {
            mCache.remove(host);
            return null;
        }
        return result;
    }

    /**
     * Replaces the host's records. A TTL below miniTtlMs is raised to it.
     */
    public synchronized void save(String host, List<NileDnsData> records, long miniTtlMs) {
        for (NileDnsData data : records) {
            if (data.getTTL() < miniTtlMs) {
                data.setTTL(miniTtlMs);
            }
        }
        mCache.put(host, new ArrayList<>(records));
    }

    /**
     * @return the host's stored records whose address is one of the given ones, or null when the
     * host has none
     */
    public synchronized List<NileDnsData> findDnsDataByAddress(String host, List<InetAddress> addresses) {
        List<NileDnsData> records = mCache.get(host);
        if (records == null) {
            return null;
        }
        List<NileDnsData> result = new ArrayList<>();
        for (NileDnsData data : records) {
            if (addresses.contains(data.intetAddress)) {
                result.add(data);
            }
        }
        return result;
    }
}
