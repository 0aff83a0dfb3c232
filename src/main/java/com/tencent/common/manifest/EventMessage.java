/*
 * Holds an event's name, which picks its receivers, and the argument passed along.
 */
package com.tencent.common.manifest;

public class EventMessage {
    public final String eventName;
    public final Object arg;

    public EventMessage(String eventName, Object arg) {
        this.eventName = eventName;
        this.arg = arg;
    }
}
