/*
 * Orders queued work by priority, then by creation sequence, looking through CVFutureTask wrappers
 * to the task inside. A negative result sorts o1 first.
 */
package com.teltatra.core.threadpool;

import java.util.Comparator;

public class PriorityComparator implements Comparator {

    public final static PriorityComparator DEFAULT = new PriorityComparator();

    @Override
    public int compare(Object o1, Object o2) {
        // Null on either side compares as equal.
        if (o1 == null || o2 == null) {
            return 0;
        }

        Object target1 = o1;
        Object target2 = o2;

        if (target1 instanceof CVFutureTask) {
            target1 = ((CVFutureTask) target1).task;
        }
        if (target2 instanceof CVFutureTask) {
            target2 = ((CVFutureTask) target2).task;
        }


        PriorityComparable comparable1 = (target1 instanceof PriorityComparable) ? (PriorityComparable) target1 : null;
        PriorityComparable comparable2 = (target2 instanceof PriorityComparable) ? (PriorityComparable) target2 : null;

        // An object that does not implement PriorityComparable counts as NORMAL with sequence 0.
        PriorityComparable.Priority priority1 = (comparable1 == null) ? PriorityComparable.Priority.NORMAL : comparable1.priority();
        PriorityComparable.Priority priority2 = (comparable2 == null) ? PriorityComparable.Priority.NORMAL : comparable2.priority();

        // Same priority: earlier sequence first; otherwise higher priority first.
        if (priority1 == priority2) {
            // Example: both NORMAL with sequences 5 and 9 gives 5 - 9 = -4, so o1 goes first.
            return ((comparable1 == null) ? 0 : comparable1.sequence()) - ((comparable2 == null) ? 0 : comparable2.sequence());
        } else {
            // Example: o1 HIGH (ordinal 2) and o2 LOW (ordinal 0) gives 0 - 2 = -2, so o1 goes
            // first.
            return priority2.ordinal() - priority1.ordinal();
        }
    }
}
