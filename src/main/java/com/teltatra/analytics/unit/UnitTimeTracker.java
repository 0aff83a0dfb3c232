/*
 * Keeps a stack of unit-time records, with `current` as the one being timed, and reports finished
 * records to an EventSink. startUnit either resumes the current record, when it has the same
 * category, unit and scene and is under one second in, or it stops, reports and removes the
 * records of that category and pushes a new one. finishUnit removes a category in the same way and
 * resumes the top of the stack. Going to the background reports the current record and total
 * foreground time, and coming back to the foreground restarts the current record. A message on the
 * core handler thread, fired 30 s after a record starts, splits long visits into 30 s reports.
 * Stack and `current` changes happen under `lock`.
 */
package com.teltatra.analytics.unit;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.teltatra.analytics.EventSink;
import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.state.AppStateManager;
import com.teltatra.core.threadpool.CoreHandlerThread;
import com.teltatra.core.utils.sys.ThreadUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

public class UnitTimeTracker implements Handler.Callback {
    UnitTimeRecord current;
    private Object lock = new Object();
    private Stack<UnitTimeRecord> records = new Stack();
    private EventSink reporter;

    private Handler handler;

    public UnitTimeTracker(EventSink reporter) {
        this.reporter = reporter;
        this.handler = new Handler(CoreHandlerThread.getInstance().getLooper(), this);
    }

    /**
     * A qualified record is sent under two event names, each with a freshly built map.
     */
    private void report(UnitTimeRecord record) {
        if (record == null) {
            return;
        }

        if (record.isQualified()) {
            HashMap<String, String> map = record.toMap();
            reporter.recordEvent("MTT_STAT_UNIT_TIME_NEW", map, 2);
            map = record.toMap();
            reporter.recordEvent("MTT_STAT_UNIT_TIME_V1", map, 64);
        }
    }

    public String getCurrentUnit() {
        return current != null ? current.unit : "";
    }

    public void onStateChange(int stateOld, int stateNew) {
        // Runs only in the main process; other processes keep no timing here.
        if (ContextHolder.getAppContext() == null
                || !ThreadUtils.isMainProcess(ContextHolder.getAppContext())) {
            return;
        }

        if (stateNew == AppStateManager.STATE_BACKGROUND) {
            //切后台时触发
            synchronized (lock) {
                // The record is stopped, reported and reset, but it stays as `current` so the
                // foreground branch can restart it.
                if (current != null) {
                    current.stop();
                    report(current);
                    current.reset();
                }

                // Total foreground time since AppStateManager's start. For example, 1.2 s becomes
                // round(1.7) = 2, and anything under 0.5 s is dropped.
                if (AppStateManager.getInstance().getStartTimeMs() > 0L) {
                    float useTime = ((float) (SystemClock.elapsedRealtime()
                            - AppStateManager.getInstance().getStartRealtime())) / 1000.0F;
                    if (useTime >= 0.5F) {
                        String useTimeString = Long.toString(Math.round(useTime + 0.5F));
                        HashMap<String, String> map = new HashMap();
                        map.put("start_time",
                                Long.toString(
                                        AppStateManager.getInstance().getStartTimeMs()));
                        map.put("end_time", Long.toString(System.currentTimeMillis()));
                        map.put("use_time", useTimeString);

                        reporter.recordEvent("STAT_TOTAL_UNIT_TIME",
                                map, 2);

                        // The second event gets its own map, and end_time is read again.
                        map = new HashMap();
                        map.put("start_time",
                                Long.toString(
                                        AppStateManager.getInstance().getStartTimeMs()));
                        map.put("end_time", Long.toString(System.currentTimeMillis()));
                        map.put("use_time", useTimeString);

                        reporter.recordEvent("STAT_TOTAL_UNIT_TIME_V1",
                                map, 80);
                    }
                }
            }
        } else if (stateNew == AppStateManager.STATE_FOREGROUND) {
            //切前台时触发
            synchronized (lock) {
                if (current != null) {
                    // This only starts a record that was reset, and only while in the foreground.
                    current.start();
                }
            }
        }
    }

    public void finishUnit(String category) {
        // Stored categories are never null, since startUnit also turns null into "", so this makes
        // TextUtils.equals match them.
        if (category == null) {
            category = "";
        }

        synchronized (lock) {
            Iterator<UnitTimeRecord> iterator = records.iterator();

            while (iterator.hasNext()) {
                UnitTimeRecord curRecord = iterator.next();
                // Every record of this category is removed, wherever it sits in the stack, not
                // only the top one.
                if (curRecord != null
                        && TextUtils.equals(category, curRecord.getCategory())) {
                    curRecord.stop();
                    report(curRecord);
                    curRecord.reset();
                    iterator.remove();
                }
            }

            // The newest remaining record becomes current and resumes timing; an empty stack
            // leaves nothing current.
            if (!records.isEmpty()) {
                UnitTimeRecord target = records.peek();
                current = target;
                if (target != null) {
                    target.start();
                }
            } else {
                current = null;
            }
        }
    }

    public void startUnit(String category, String unit, String scene) {
        // Units without a name are never tracked.
        if (TextUtils.isEmpty(unit)) {
            return;
        }
        if (category == null) {
            category = "";
        }

        synchronized (lock) {
            // Re-entering the same unit, scene and category within the first second resumes the
            // current record instead of replacing it. getElapsedTime() is 0 for a reset record, so
            // after returning from the background the same record is reused.
            if (current != null
                    && current.matches(category, unit, scene)
                    && current.getElapsedTime() < 1000) {
                current.start();
            } else {
                UnitTimeRecord newRecord = new UnitTimeRecord(category, unit, scene, this);

                // The outgoing record is closed first, even when it belongs to a different
                // category and stays in the stack.
                if (current != null) {
                    current.stop();
                    report(current);
                    current.reset();
                }

                Iterator<UnitTimeRecord> iterator = records.iterator();

                while (iterator.hasNext()) {
                    UnitTimeRecord curRecord = iterator.next();
                    if (curRecord != null
                            && TextUtils.equals(category, curRecord.getCategory())) {
                        // Current was already reported above, so only other records of the
                        // category are closed here; all of them are removed from the stack.
                        if (curRecord != current) {
                            curRecord.stop();
                            report(curRecord);
                            curRecord.reset();
                        }

                        iterator.remove();
                    }
                }

                // The record is pushed before it starts, but start() does nothing in the
                // background, so it may wait for the next foreground change.
                records.push(newRecord);
                newRecord.start();
                current = newRecord;
            }
        }
    }

    public String getCurrentScene() {
        return current != null ? current.scene : "";
    }

    void scheduleTimeout() {
        // Removing first keeps a single pending timeout per 30 s window.
        handler.removeMessages(10);
        handler.sendEmptyMessageDelayed(10, 30000L);
    }

    void cancelTimeout() {
        handler.removeMessages(10);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what != 10) {
            return false;
        }

        // After 30 s the running record is reported as one chunk and restarted; start() schedules
        // the next timeout.
        synchronized (this.lock) {
            if (current != null) {
                current.stop();
                report(current);
                current.reset();

                current.start();
            }
        }

        return true;
    }
}
