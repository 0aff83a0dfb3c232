/*
 * Singleton that owns the stored-event pipeline, gating tracking, flushing and uploading on a
 * one-time start. It holds two modules, EventStore then CacheUploader. start asks UploadScheduler
 * to record whether this process uploads and starts each module in list order. In an uploading
 * process it also posts one report of the database record and request counts. Before start, track
 * returns false and both flushEvents and uploadCacheData do nothing, so callers start it on demand
 * first.
 */
package com.teltatra.analytics.core;

import android.content.Context;

import com.teltatra.analytics.core.log.AnalyticsLogger;
import com.teltatra.analytics.process.UploadScheduler;
import com.teltatra.analytics.core.store.DbCounter;
import com.teltatra.analytics.core.store.EventBlacklist;
import com.teltatra.analytics.core.store.EventStore;
import com.teltatra.analytics.core.store.StatExecutor;
import com.teltatra.analytics.core.upload.CacheUploader;
import com.teltatra.core.base.ContextHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatCenter {
    private static volatile StatCenter instance;

    private volatile boolean started = false;

    private boolean recordCountReported = false;

    private List<StatModule> modules;

    private final Context context;

    /**
     * Throws unless ContextHolder already holds an app context. The order modules are added here
     * is the order their onStart is called in.
     */
    private StatCenter() {
        if (ContextHolder.getAppContext() == null) {
            throw new RuntimeException("ContextHolder must init!");
        }
        context = ContextHolder.getAppContext();
        modules = new ArrayList<>();
        EventStore eventStore = EventStore.getInstance(context);
        CacheUploader cacheUploader = CacheUploader.getInstance(context);
        modules.add(eventStore);
        modules.add(cacheUploader);
    }

    public static StatCenter getInstance() {
        if (instance == null) {
            synchronized (StatCenter.class) {
                if (instance == null) {
                    instance = new StatCenter();
                }
            }
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public synchronized void start(boolean isUpload) {
        if (started) {
            return;
        }
        // The flag is set before the modules start, so if a module's onStart throws, later calls
        // still return at once without retrying.
        started = true;

        UploadScheduler.getInstance(context).setUploadEnabled(isUpload);
        for (StatModule module : modules) {
            module.onStart();
        }

        // This report runs at most once per process, and only when uploading is enabled. The
        // counts are read on StatExecutor and tracked as RECORD_DB_COUNT with flags 2.
        if (!recordCountReported && isUpload) {
            recordCountReported = true;
            StatExecutor.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    int record = DbCounter.getRecordCount(context);
                    int request = DbCounter.getRequestCount(context);
                    HashMap<String, String> data = new HashMap<>();
                    data.put("record_count", "" + record);
                    data.put("req_count", "" + request);

                    StatCenter.getInstance().track("RECORD_DB_COUNT", data, 2);
                }
            });
        }
    }

    public void flushEvents(boolean async, boolean upload) {
        if (!started) {
            return;
        }
        EventStore store = EventStore.getInstance(context);
        store.flush(async, upload);
    }

    public boolean isPreventEvent(String eventName) {
        // Blocking is decided only by EventBlacklist. EventDispatcher checks this before building
        // an event, so blocked names never reach the store from there.
        if (EventBlacklist.getInstance().isBlocked(eventName)) {
            return true;
        }
        return false;
    }

    public boolean track(String eventName, Map<String, String> params, int flags) {
        // Events tracked before start are dropped and reported as false, not queued.
        if (!started) {
            return false;
        }

        if (AnalyticsLogger.isEnabled()) {
            AnalyticsLogger.log("onUserAction eventName : " + eventName + " , params : "
                + params.toString());
        }

        return EventStore.getInstance(context).save(eventName, params, flags);
    }

    public List<StatModule> getModules() {
        return modules;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public boolean isUploadProcess() {
        return UploadScheduler.getInstance(context).isUploadEnabled();
    }

    public void uploadCacheData() {
        if (!started) {
            return;
        }

        boolean isUploadProcess = UploadScheduler.getInstance(context).isUploadEnabled();

        if (AnalyticsLogger.isEnabled()) {
            AnalyticsLogger.log("uploadCacheData isUploadProcess : " + isUploadProcess);
        }

        // Only an uploading process sends stored events; elsewhere this returns after logging.
        if (isUploadProcess) {
            EventStore.getInstance(context).upload();
        }
    }
}
