/*
 * Parses the DNS JSON into an on/off flag and a map from host name to TTL in milliseconds. Callers
 * use these to decide which hosts may be resolved this way and how long a result lasts. Empty,
 * malformed or host-less content falls back to a fixed host list with a five-minute TTL.
 */
package com.teltatra.basic.config;

import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DnsConfig {
    /**
     * Stays true unless the JSON sets openGoogleDNS, and keeps any value parsed before a later
     * failure.
     */
    private boolean enabled = true;
    private HashMap<String, HostConfig> hosts = new HashMap<String, HostConfig>();
    public DnsConfig(String content) {
        if(!TextUtils.isEmpty(content)) {
            try{
                JSONObject json = new JSONObject(content);
                if(json.has("openGoogleDNS")) {
                    // The value is read as a string, so both true and "true" give true, while any
                    // other text gives false.
                    enabled = Boolean.parseBoolean(json.getString("openGoogleDNS"));
                }
                if(json.has("hostConfigs")) {
                    JSONArray array = json.getJSONArray("hostConfigs");
                    if (array != null) {
                        int size = array.length();
                        // An empty hostConfigs array is treated as bad input and ends in the
                        // catch, which loads the defaults.
                        if (size == 0) {
                            throw new RuntimeException("arrar is null");
                        }
                        for (int i = 0; i < size; ++i) {
                            JSONObject item = (JSONObject) array.get(i);

                            HostConfig config = new HostConfig();
                            config.host = item.getString("host");
                            config.ttl = item.getLong("TTL");

                            // When a host repeats, its last TTL wins.
                            hosts.put(config.host, config);
                        }
                    }
                } else {
                    loadDefaults();
                }
            }catch (Throwable e){
                // Any parse error, including a bad item midway through the array, replaces the
                // hosts added so far with the defaults.
                loadDefaults();
            }
        } else {
            loadDefaults();
        }
    }

    private void loadDefaults() {
        hosts.clear();
        // 5 * 60 * 1000 = 300000 ms, which is five minutes.
        long ttl = 5 * 60 * 1000;
        hosts.put("tup-a.example", new HostConfig("tup-a.example", ttl));
        hosts.put("tup-b.example", new HostConfig("tup-b.example", ttl));
        hosts.put("env-c.example", new HostConfig("env-c.example", ttl));
        hosts.put("cdn-d.example", new HostConfig("cdn-d.example", ttl));
        hosts.put("cdn-e.example", new HostConfig("cdn-e.example", ttl));
        hosts.put("tup-f.example", new HostConfig("tup-f.example", ttl));
    }

    public boolean isEnable() {
        return enabled;
    }

    /**
     * Only hosts from the parsed config, or from the defaults, qualify.
     */
    public boolean canUse(String host) {
        return hosts.containsKey(host);
    }

    /**
     * Unknown hosts get the same five-minute value as the defaults.
     */
    public long getMiniTTLTime(String host) {
        HostConfig config = hosts.get(host);
        if(config != null) {
            return config.ttl;
        }
        return 5 * 60 * 1000;
    }

    public static class HostConfig {
        String host;
        long ttl;

        public HostConfig() {

        }

        public HostConfig(String host, long ttl) {
            this.host = host;
            this.ttl = ttl;
        }
    }
}
