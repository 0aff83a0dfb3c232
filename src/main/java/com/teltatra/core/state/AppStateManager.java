/*
 * Tracks whether the app has any started activity, treating it as foreground while at least one is
 * started and background otherwise, and tells registered listeners of each switch. After init
 * registers the lifecycle callback with the Application, activity starts and stops adjust a
 * counter that drives setState. On entering foreground, setState records the wall-clock and
 * elapsed-realtime start times, then notifies listeners with the old and new state.
 */
package com.teltatra.core.state;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArraySet;

public final class AppStateManager {
    public static final int STATE_FOREGROUND = 1;
    public static final int STATE_BACKGROUND = 2;

    private static volatile AppStateManager sInstance;
    /**
     * Starts as background, so the first counted activity start produces a
     * background-to-foreground change and a notification.
     */
    private volatile int mCurrentState = STATE_BACKGROUND;
    private boolean mInitialized = false;
    /**
     * Stays -1 until the first switch to foreground; mStartRealtime stays 0 until then.
     */
    private long mStartTimeMs = -1;
    private long mStartRealtime;

    private Application.ActivityLifecycleCallbacks mLifecycleCallbacks =
            new Application.ActivityLifecycleCallbacks() {
                // Counts started activities not yet stopped. Example: starting A gives 1 and
                // foreground; starting B gives 2 with no notification because the state is
                // unchanged; the state turns background only after both stop.
                private int mForegroundActivityCount = 0;

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                }

                @Override
                public void onActivityStarted(Activity activity) {
                    mForegroundActivityCount++;
                    setState(STATE_FOREGROUND);
                }

                @Override
                public void onActivityResumed(Activity activity) {

                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {
                    // An activity started before init stops without a counted start, so the count
                    // stays at zero rather than going below it.
                    if (mForegroundActivityCount > 0) {
                        mForegroundActivityCount--;
                    }
                    // Background is entered only when the last started activity stops.
                    if (mForegroundActivityCount <= 0) {
                        setState(STATE_BACKGROUND);
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }
            };

    private CopyOnWriteArraySet<AppStateChangedListener> mStateListeners =
            new CopyOnWriteArraySet<>();

    private AppStateManager() {
    }

    public static AppStateManager getInstance() {
        if (sInstance == null) {
            synchronized (AppStateManager.class) {
                if (sInstance == null) {
                    sInstance = new AppStateManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Ignores null and every call after the first, so the callback is registered with at most one
     * Application. Activities already started before this call are never counted.
     */
    public synchronized void init(Application application) {
        if (application == null || mInitialized) {
            return;
        }
        mInitialized = true;
        application.registerActivityLifecycleCallbacks(mLifecycleCallbacks);
    }

    public void addStateChangedListener(AppStateChangedListener listener) {
        mStateListeners.add(listener);
    }

    public void removeStateChangedListener(AppStateChangedListener listener) {
        mStateListeners.remove(listener);
    }

    void setState(int state) {
        // Repeated states are dropped, so listeners see only real transitions, not every activity
        // start.
        if (mCurrentState == state) {
            return;
        }

        if (state == STATE_FOREGROUND && mCurrentState == STATE_BACKGROUND) {
            mStartRealtime = SystemClock.elapsedRealtime();
            mStartTimeMs = System.currentTimeMillis();
        }

        int oldState = mCurrentState;
        mCurrentState = state;

        // The copy-on-write set lets a listener add or remove listeners during this loop without
        // disturbing the iteration.
        for (AppStateChangedListener listener : mStateListeners) {
            listener.onAppStateChanged(oldState, mCurrentState);
        }
    }

    public boolean isForeground() {
        if (mCurrentState == STATE_FOREGROUND) {
            return true;
        }
        return false;
    }

    public long getStartRealtime() {
        return mStartRealtime;
    }

    public long getStartTimeMs() {
        return mStartTimeMs;
    }
}
