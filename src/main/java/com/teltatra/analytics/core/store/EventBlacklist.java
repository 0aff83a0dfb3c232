package com.teltatra.analytics.core.store;

import android.text.TextUtils;

import com.teltatra.remoteconfig.RemoteConfig;

import java.util.Arrays;

/**
 * What the remote config's switches say about events: "event_blacklist", names that are not
 * recorded (comma separated), and "event_batch_size", the most records one upload takes.
 */
public class EventBlacklist {
    private static final int DEFAULT_BATCH_SIZE = 100;
    private static final EventBlacklist instance = new EventBlacklist();

    public static EventBlacklist getInstance() {
        return instance;
    }

    public boolean isBlocked(String eventName) {
        String blacklist = RemoteConfig.getInstance().getConfigValue("event_blacklist", "");
        return !TextUtils.isEmpty(eventName) && Arrays.asList(blacklist.split("\\s*,\\s*")).contains(eventName);
    }

    public int getMaxCount() {
        try {
            return Integer.parseInt(RemoteConfig.getInstance().getConfigValue("event_batch_size",
                    String.valueOf(DEFAULT_BATCH_SIZE)));
        } catch (NumberFormatException e) {
            return DEFAULT_BATCH_SIZE;
        }
    }
}
