/*
 * Buffers analytics data before it reaches StatCenter. Named counters are merged into an in-memory
 * map and later serialized into chunked protocol events. Full events get network, version and
 * common parameters attached and are handed to StatCenter on a CoreHandlerThread handler, which
 * runs posted flushes, drains and uploads and also receives the delayed message 100 that triggers
 * a counter flush. One lock guards the counter map, the pending count and the deferred queue,
 * while commonParams is guarded by its own monitor. While deferred is set, events are queued and
 * counter uploads return without clearing, so both are held until setDeferred(false).
 */
package com.teltatra.analytics;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.teltatra.analytics.core.StatCenter;
import com.teltatra.analytics.core.log.AnalyticsLogger;
import com.teltatra.analytics.debug.ReportManager;
import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.state.AppStateManager;
import com.teltatra.core.threadpool.CoreHandlerThread;
import com.teltatra.core.utils.net.NetStateUtils;
import com.teltatra.core.utils.net.NetStateUtils.NetStateInfo;
import com.teltatra.core.utils.sys.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

class EventDispatcher implements Handler.Callback, EventSink {
    /**
     * Counts counter records since the last upload. It is reset to zero when counters are
     * serialized, and once it passes 250 it forces a flush.
     */
    private int pendingCount;
    private Object lock = new Object();
    protected volatile boolean deferred = false;
    private List<PendingEvent> deferredEvents = null;
    protected Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            uploadCounters();
        }
    };
    private Handler handler;
    private HashMap<String, Integer> counters;

    private HashMap<String, String> commonParams; // 不受pending upload影响

    public EventDispatcher() {
        handler = new Handler(CoreHandlerThread.getInstance().getLooper(), this);
        counters = new HashMap<>();
        commonParams = new HashMap<>();

        deferredEvents = new ArrayList<>();
    }

    /**
     * Joins entries as key,value; pairs and starts a new chunk once the text reaches 512
     * characters, so a chunk can run past 512 by the entry appended last. For {a=1, b=2} the
     * result is the single string a,1;b,2; and a null or empty map gives an empty list.
     */
    private ArrayList<String> serializeCounters(HashMap<String, Integer> counters) {
        ArrayList<String> list = new ArrayList<>();

        if (counters == null || counters.isEmpty()) {
            return list;
        }

        StringBuilder sb = new StringBuilder();
        int num = 0;
        for (Entry<String, Integer> entry : counters.entrySet()) {
            num++;
            sb.append(entry.getKey()).append(",").append(entry.getValue().toString()).append(";");
            if (sb.length() >= 512 || num == counters.size()) {
                list.add(sb.toString());
                sb.delete(0, sb.length());
            }
        }
        return list;
    }

    void flushCounters() {
        // Dropping any queued delayed message first keeps a scheduled flush from running again
        // right after this one.
        handler.removeMessages(100);
        post(flushTask);
    }

    public void onAppStateChanged(int lastState, int newState) {
        final boolean isForeground = newState == AppStateManager.STATE_FOREGROUND;
        AnalyticsLogger.log("Application state changed , is foreground : " + isForeground);
        // Only the background transition acts. The counters and then the stored events are flushed
        // on the handler thread, with StatCenter's second flushEvents argument set to true.
        if (newState == AppStateManager.STATE_BACKGROUND) {
            post(new Runnable() {
                @Override
                public void run() {
                    uploadCounters();
                    StatCenter.getInstance().flushEvents(true, true);
                }
            });
        }
    }

    void post(Runnable r) {
        handler.post(r);
    }

    public void recordCounter(String key, int value, boolean accumulate) {
        if (TextUtils.isEmpty(key))
            return;

        ReportManager.getInstance().recordKey(key); // 记录日志

        if (AnalyticsLogger.isEnabled()) {
            AnalyticsLogger.log("userBehaviorStatistics key : " + key + " , value : " + value);
        }

        synchronized (lock) {
            // A key seen for the first time always stores the value. Later calls add to it only
            // when accumulate is true and otherwise overwrite it.
            Integer count = counters.get(key);
            if (count == null) {
                counters.put(key, value);
            } else if (accumulate) {
                counters.put(key, value + count);
            } else {
                counters.put(key, value);
            }
            pendingCount++;
            // The 251st record since the last upload triggers a flush. In the background, each
            // record instead restarts a 60-second timer, so a burst of records is flushed one
            // minute after the last one. In the foreground nothing is scheduled, and counters wait
            // for the threshold, an explicit flush or the next background transition.
            if (pendingCount > 250) {
                flushCounters();
            } else if (!AppStateManager.getInstance().isForeground()) {
                handler.removeMessages(100);
                handler.sendEmptyMessageDelayed(100, 60000L);
            }
        }
    }

    public void putCommonParam(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        synchronized (commonParams) {
            commonParams.put(key, value);
        }
    }

    @Override
    public void recordEvent(String eventName, Map<String, String> value, int flags) {
        if (isPreventEvent(eventName)) {
            return;
        }

        // Caller values are copied first, then common parameters overwrite same-named keys, and
        // the base network and version fields overwrite both.
        HashMap<String, String> params = new HashMap<>();
        if (value != null) {
            params.putAll(value);
        }

        synchronized (commonParams) {
            for (Entry<String, String> param : commonParams.entrySet()) {
                params.put(param.getKey(), param.getValue());
            }
        }

        NetStateInfo info = NetStateUtils.getNetworkStateInfo(ContextHolder.getAppContext(), true);

        params.put("base_network_type", info.type + "");
        params.put("base_network_subtype", info.subType + "");

        params.put("base_ppvn", ContextHolder.getVersionName());
        params.put("base_ppvc", ContextHolder.getVersionCode() + "");

        if (AnalyticsLogger.isEnabled()) {
            AnalyticsLogger.log("userBehaviorStatistics eventName : " + eventName + " , params : "
                + params.toString());
        }

        ReportManager.getInstance().reportEvent(eventName, params); // 记录日志

        // The deferred check and the enqueue share the lock with the drain in setDeferred, so the
        // queue is never appended to while it is being run and cleared.
        synchronized (lock) {
            if (deferred) {
                deferredEvents.add(new PendingEvent(eventName, params, flags));
                return;
            }
        }

        post(new PendingEvent(eventName, params, flags));
    }

    public void flush(final boolean sync) {
        // With sync true the upload runs on the calling thread, otherwise it is posted to the
        // handler thread. Both paths pass false as StatCenter's second flushEvents argument.
        if (sync) {
            uploadCounters();
            StatCenter.getInstance().flushEvents(true, false);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    uploadCounters();
                    StatCenter.getInstance().flushEvents(true, false);
                }
            });
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 100)
            flushCounters();
        return false;
    }

    public boolean isPreventEvent(String eventName) {
        return StatCenter.getInstance().isPreventEvent(eventName);
    }

    public void scheduleUpload() {
        post(new Runnable() {

            @Override
            public void run() {
                // StatCenter is started on demand, with uploading enabled only in the main
                // process. Its uploadCacheData then does nothing unless uploading is enabled.
                if (!StatCenter.getInstance().isStarted()) {
                    StatCenter.getInstance()
                        .start(ThreadUtils.isMainProcess(ContextHolder.getAppContext()));
                }
                StatCenter.getInstance().uploadCacheData();
            }
        });
    }

    /**
     * Clearing the flag posts a task that first uploads the counters held back during deferral. It
     * then runs each queued event in arrival order before emptying the queue.
     */
    public synchronized void setDeferred(boolean deferred) {
        this.deferred = deferred;
        if (!deferred) {
            post(new Runnable() {
                @Override
                public void run() {
                    uploadCounters();
                    synchronized (lock) {
                        for (PendingEvent runnable : deferredEvents) {
                            runnable.run();
                        }
                        deferredEvents.clear();
                    }
                }
            });
        }
    }

    void uploadCounters() {
        ArrayList<String> list = null;

        if (!StatCenter.getInstance().isStarted()) {
            StatCenter.getInstance().start(ThreadUtils.isMainProcess(ContextHolder.getAppContext()));
        }
        synchronized (lock) {
            // While deferred, counters stay in the map untouched, so they survive until deferral
            // ends.
            if (deferred) {
                return;
            }

            if (counters == null || counters.isEmpty()) {
                return;
            }

            list = serializeCounters(counters);

            // The map is cleared and pendingCount is reset inside the lock, so records arriving
            // during the upload below start a fresh batch.
            counters.clear();
            pendingCount = 0;
        }

        if (list == null)
            return;

        boolean isUploadProcess = StatCenter.getInstance().isUploadProcess();

        NetStateInfo info = NetStateUtils.getNetworkStateInfo(ContextHolder.getAppContext(), true);

        // Each chunk becomes its own MTT_STAT_PROTOCOL event carrying the chunk under protocal.
        // Here common parameters are applied after the base fields, so they can replace them.
        // Flags are 0 in the upload process and 32 elsewhere.
        for (int i = 0; i < list.size(); i++) { // 为防止数据量过大，上传数据量进行拆分
            Map<String, String> params = new HashMap<>();
            params.put("base_network_type", info.type + "");
            params.put("base_network_subtype", info.subType + "");

            params.put("base_ppvn", ContextHolder.getVersionName());
            params.put("base_ppvc", ContextHolder.getVersionCode() + "");

            synchronized (commonParams) {
                for (Entry<String, String> param : commonParams.entrySet()) {
                    params.put(param.getKey(), param.getValue());
                }
            }
            params.put("protocal", list.get(i));

            ReportManager.getInstance().reportEvent("MTT_STAT_PROTOCOL", params); // 记录日志
            StatCenter.getInstance().track("MTT_STAT_PROTOCOL", params,
                isUploadProcess ? 0 : 32);
        }
    }

    public void setUploadProcess(boolean isUpload) {
        StatCenter.getInstance().start(isUpload);
    }

    /**
     * Holds an event with its final parameter map. It runs on the handler thread, either posted
     * directly from recordEvent or from the deferred queue.
     */
    static class PendingEvent implements Runnable {
        String eventName;

        Map<String, String> params;

        int flags;

        public PendingEvent(String name, Map<String, String> params, int flags) {
            this.eventName = name;
            this.params = params;
            this.flags = flags;
        }

        @Override
        public void run() {
            if (!StatCenter.getInstance().isStarted()) {
                StatCenter.getInstance()
                    .start(ThreadUtils.isMainProcess(ContextHolder.getAppContext()));
            }

            boolean isUploadProcess = StatCenter.getInstance().isUploadProcess();

            // Outside the upload process, the 0x20 bit, the same value as 32, is added to the
            // caller's flags; in the upload process the flags pass unchanged.
            StatCenter.getInstance().track(eventName, params,
                isUploadProcess ? flags : (flags | 0x20));
        }
    }
}
