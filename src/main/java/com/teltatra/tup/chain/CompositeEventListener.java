/*
 * Fans out call lifecycle events to a set of registered listeners. Each override first runs the
 * base TUPEventListener behaviour, then forwards the same arguments to every registered listener
 * in the order they were added. Listeners can be added or removed at any time, even during
 * delivery, because the copy-on-write set gives each iteration a snapshot.
 */
package com.teltatra.tup.chain;

import com.teltatra.tup.TUPCall;
import com.teltatra.tup.TUPEventListener;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class CompositeEventListener extends TUPEventListener {
    /**
     * Being a set, adding an equal listener twice keeps one entry. A listener that removes itself
     * mid-delivery does not disturb the iteration in progress.
     */
    private CopyOnWriteArraySet<TUPEventListener> listeners = new CopyOnWriteArraySet<>();

    public CompositeEventListener() {
    }

    public void addListener(TUPEventListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(TUPEventListener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public void callFailed(TUPCall call, int statusCode, Throwable error, TUPResponse response) {
        super.callFailed(call, statusCode, error, response);
        // No exception handling here, so a listener that throws stops delivery to the listeners
        // after it.
        Iterator<TUPEventListener> iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            TUPEventListener listener = iterator.next();
            listener.callFailed(call, statusCode, error, response);
        }

    }

    @Override
    public void callStart(TUPCall call) {
        super.callStart(call);
        Iterator<TUPEventListener> iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            TUPEventListener listener = iterator.next();
            listener.callStart(call);
        }

    }

    @Override
    public void callSucceeded(TUPCall call) {
        super.callSucceeded(call);
        Iterator<TUPEventListener> iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            TUPEventListener listener = iterator.next();
            listener.callSucceeded(call);
        }

    }
}
