/*
 * Process-wide entry point for analytics. Counters, events and timed units recorded here go to one
 * EventDispatcher or to a UnitTimeTracker built around that same dispatcher. The singleton also
 * receives app foreground and background changes, which it passes to the tracker before the
 * dispatcher. It also receives connectivity broadcasts, and each one requests an upload of cached
 * data. getInstance throws until ContextHolder holds an application context.
 */
package com.teltatra.analytics;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.teltatra.analytics.debug.ReportManager;
import com.teltatra.analytics.unit.UnitTimeTracker;
import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.state.AppStateChangedListener;
import com.teltatra.core.state.AppStateManager;
import com.teltatra.core.state.CVBroadcastManager;
import com.teltatra.core.state.CVBroadcastReceiver;
import com.teltatra.core.threadpool.CVExecutorSupplier;

import java.util.Map;

public class AnalyticManager extends CVBroadcastReceiver implements AppStateChangedListener {
    private EventDispatcher eventDispatcher;
    private UnitTimeTracker unitTracker;
    private static volatile AnalyticManager instance;

    private AnalyticManager() {
        if (ContextHolder.getAppContext() == null) {
            throw new RuntimeException("ContextHolder must has init");
        }
        this.eventDispatcher = new EventDispatcher();
        this.unitTracker = new UnitTimeTracker(eventDispatcher);
        AppStateManager.getInstance().addStateChangedListener(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        CVBroadcastManager.getInstance().registerReceiver(this, filter);
    }

    public static AnalyticManager getInstance() {
        if (instance == null) {
            synchronized (AnalyticManager.class) {
                if (instance == null)
                    instance = new AnalyticManager();
            }
        }
        return instance;
    }

    public void addCommonParam(String key, String value) {
        eventDispatcher.putCommonParam(key, value);
    }

    public void flushObjects(boolean sync) {
        eventDispatcher.flush(sync);
    }

    public String getCurrentUnitName() {
        return unitTracker.getCurrentUnit();
    }

    public String getCurrentUnitScene() {
        return unitTracker.getCurrentScene();
    }

    public void instantUserBehaviorStatistics(String eventName, Map<String, String> value) {
        // The flag values 48 here, 64 for large-flow events and 32 or 0 for the other event forms
        // are the only difference between these entry points.
        eventDispatcher.recordEvent(eventName, value, 48);
    }

    public boolean isPreventEventCode(String eventName) {
        return eventDispatcher.isPreventEvent(eventName);
    }

    public void largeFlowUserBehaviorStatistics(String eventName,
        Map<String, String> value) {
        eventDispatcher.recordEvent(eventName, value, 64);
    }

    @Override
    public void onAppStateChanged(int oldState, int newState) {
        unitTracker.onStateChange(oldState, newState);
        eventDispatcher.onAppStateChanged(oldState, newState);
    }

    @Override
    public void onReceive(Intent intent) {
        // Connectivity broadcasts are the only action registered. The upload request goes to a
        // background executor, which in turn posts the work to the dispatcher's handler thread.
        CVExecutorSupplier.forBackgroundTasks()
            .execute(new Runnable() {
                @Override
                public void run() {
                    uploadCacheData();
                }
            });
    }

    public void onUnitTimeStart(String unit, String scene, String value) {
        unitTracker.startUnit(unit, scene, value);
    }

    public void onUnitTimeStop(String unit) {
        unitTracker.finishUnit(unit);
    }

    public void setPendingUpload(boolean isPending) {
        // While pending is true, events are queued in memory and counters are not uploaded.
        // Setting it back to false posts both the queued events and the held counters.
        eventDispatcher.setDeferred(isPending);
    }

    public void setUploadProcess(boolean isUpload) {
        // This only takes effect if the stat center has not started yet, because its start call
        // returns at once once started.
        eventDispatcher.setUploadProcess(isUpload);
    }

    public void showDebugWindow(Activity activity) {
        ReportManager.getInstance().showDebugWindow(activity);
    }

    public void uploadCacheData() {
        eventDispatcher.scheduleUpload();
    }

    /**
     * The single-key form adds 1 to the stored count, while the two-argument form below replaces
     * the count with the given value. For example, two calls here and then one with 5 leave the
     * key at 5.
     */
    public void userBehaviorStatistics(String key) {
        userBehaviorStatistics(key, 1, true);
    }

    public void userBehaviorStatistics(String key, int value) {
        userBehaviorStatistics(key, value, false);
    }

    public void userBehaviorStatistics(String key, int value, boolean accumulate) {
        eventDispatcher.recordCounter(key, value, accumulate);
    }

    public void userBehaviorStatistics(String eventName, Map<String, String> value) {
        userBehaviorStatistics(eventName, value, false);
    }

    public void userBehaviorStatistics(String eventName,
        Map<String, String> value, boolean isRealtime) {
        eventDispatcher.recordEvent(eventName, value,
            isRealtime ? 32 : 0);
    }

}
