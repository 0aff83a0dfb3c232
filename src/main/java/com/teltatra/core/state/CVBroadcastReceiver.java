/*
 * Base class for CVBroadcastManager subscribers. It holds the filter set at registration and, by
 * default, declines the sticky broadcast replayed at registration.
 */
package com.teltatra.core.state;

import android.content.Intent;
import android.content.IntentFilter;

public abstract class CVBroadcastReceiver {
    private IntentFilter mIntentFilter;

    IntentFilter getIntentFilter() {
        return mIntentFilter;
    }

    void setIntentFilter(IntentFilter filter) {
        mIntentFilter = filter;
    }

    public boolean needInitialStickyBroadcast() {
        return false;
    }

    public abstract void onReceive(Intent intent);
}
