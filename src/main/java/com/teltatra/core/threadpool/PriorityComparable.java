/*
 * Lets queued work report a priority level and a sequence number.
 */
package com.teltatra.core.threadpool;

public interface PriorityComparable {
    int sequence();

    PriorityComparable.Priority priority();

    public static enum Priority {
        LOW, NORMAL, HIGH, IMMEDIATE;
    }
}
