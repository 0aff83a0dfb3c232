package com.teltatra.analytics.core.store;

import java.util.Map;

/**
 * One recorded event; its id is the database row once it has been stored, else 0.
 */
public class CachedRecord {
    final long id;
    final String name;
    final Map<String, String> params;
    final long time;
    final int flags;

    public CachedRecord(long id, String name, Map<String, String> params, long time, int flags) {
        this.id = id;
        this.name = name;
        this.params = params;
        this.time = time;
        this.flags = flags;
    }

    public long getId() {
        return id;
    }

    public String getDescription() {
        return id + " " + name + " " + params + " @" + time + " flags " + flags;
    }
}
