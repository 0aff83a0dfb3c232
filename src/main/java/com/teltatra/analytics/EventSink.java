package com.teltatra.analytics;

import java.util.Map;

/**
 * Takes a named event with its params and flags (0x20 realtime, 0x40 large flow, 0x10 instant,
 * 0x02 internal).
 */
public interface EventSink {
    void recordEvent(String eventName, Map<String, String> params, int flags);
}
