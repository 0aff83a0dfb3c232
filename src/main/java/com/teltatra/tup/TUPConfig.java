package com.teltatra.tup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Headers sent with every call (base headers first, then common ones), the context sent in every
 * packet, and the environment whose servers are used.
 */
public class TUPConfig {
    public static final int ENV_RELEASE = 0;
    public static final int ENV_TEST = 2;

    private final List<TUPHeader> baseHeaders = new ArrayList<>();
    private final List<TUPHeader> commonHeaders = new ArrayList<>();
    private final Map<String, String> contextData = new HashMap<>();
    private volatile int environment = ENV_RELEASE;

    public List<TUPHeader> getBaseHeaders() {
        return baseHeaders;
    }

    public List<TUPHeader> getCommonHeaders() {
        return commonHeaders;
    }

    public Map<String, String> getContextData() {
        return contextData;
    }

    public int getEnvironment() {
        return environment;
    }

    public void setEnvironment(int environment) {
        this.environment = environment;
    }
}
