package com.teltatra.basic.lifecycle;

import android.app.Activity;

import com.teltatra.basic.dau.DAUManager;
import com.teltatra.core.state.SimpleActivityLifecycleCallbacks;

/**
 * Counts the started activities; when the app comes back to the foreground after having been in
 * the background, it sends the daily-active report. The first start is left to the start-up
 * batch. Lifecycle callbacks run on the main thread.
 */
public class ForegroundTracker implements SimpleActivityLifecycleCallbacks {
    private static final ForegroundTracker instance = new ForegroundTracker();
    private int startedActivities = 0;
    private boolean wasInBackground = false;

    public static ForegroundTracker getInstance() {
        return instance;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        if (startedActivities == 1 && wasInBackground) {
            wasInBackground = false;
            DAUManager.getInstance().reportInBackground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        if (startedActivities <= 0) {
            startedActivities = 0;
            wasInBackground = true;
        }
    }
}
