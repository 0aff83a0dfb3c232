/*
 * Times one visit to a unit and scene under a category. It keeps wall-clock start and end times
 * for the report and uses elapsed realtime for the duration, so changes to the device clock do not
 * skew it. start() only begins while the app is in the foreground, and it arms the tracker's
 * timeout. stop() records the end and the duration and cancels that timeout. The tracker checks
 * isQualified() before sending toMap(), then calls reset(), which returns every field to -1 or 0
 * so the same record can start again.
 */
package com.teltatra.analytics.unit;

import android.os.SystemClock;
import android.text.TextUtils;

import com.teltatra.core.state.AppStateManager;
import com.teltatra.core.utils.LogUtils;

import java.util.HashMap;

class UnitTimeRecord {
    private long startTime = -1L;
    private long endTime = -1L;
    private long startRealtime = -1L;
    private int useTimeMs = 0;

    public final String unit;
    public final String scene;
    private final String category;

    /**
     * The owning tracker, whose timeout message is scheduled on start() and cancelled on stop().
     */
    private UnitTimeTracker tracker;

    UnitTimeRecord(String category, String unit, String scene,
                   UnitTimeTracker tracker) {
        this.category = category;
        this.unit = unit;
        this.scene = scene;
        this.tracker = tracker;
    }

    HashMap<String, String> toMap() {
        HashMap<String, String> map = new HashMap();

        map.put("unit", unit);
        map.put("scene", scene != null ? scene : "");
        map.put("start_time", Long.toString(startTime));
        map.put("end_time", Long.toString(endTime));

        // Whole seconds, with 0.5 added before rounding: 1200 ms gives 1.7, which rounds to 2, and
        // 3000 ms gives 3.5, which rounds to 4.
        map.put("use_time", Long.toString(Math.round(useTimeMs / 1000F + 0.5F)));

        return map;
    }

    /**
     * Null and empty are treated alike for category and scene, so a record created with "" matches
     * a lookup with null.
     */
    boolean matches(String category, String unit, String scene) {
        // check if target is NULL/NOT
        if (TextUtils.isEmpty(category) != TextUtils.isEmpty(this.category)) {
            return false;
        }
        // if we have different category, then
        // current record can't be used
        if (!TextUtils.isEmpty(category)
                && !TextUtils.equals(category, this.category)) {
            return false;
        }

        // make sure unit is equal
        if (!TextUtils.equals(unit, this.unit)) {
            return false;
        }

        // If exactly one side has a scene, there is no match; if both are empty, they match;
        // otherwise the strings must be equal.
        return TextUtils.isEmpty(scene) != TextUtils.isEmpty(this.scene)
                ? false
                : (TextUtils.isEmpty(scene)
                ? true
                : TextUtils.equals(scene, this.scene));
    }

    int getElapsedTime() {  // 已经走过的时间
        // Returns 0 when the record is not running, because reset() leaves both fields at -1. It
        // keeps counting from the start until reset(), even after stop().
        return startRealtime > 0L && startTime > 0L
                ? (int) (SystemClock.elapsedRealtime() - startRealtime)
                : 0;
    }

    String getCategory() {
        return this.category;
    }

    boolean isQualified() {
        // Needs a unit, both timestamps set and at least 500 ms of use; shorter visits are never
        // reported.
        return !(TextUtils.isEmpty(unit)
                || startTime <= 0L
                || endTime <= 0L
                || (useTimeMs / 1000F) < 0.5F);
    }

    void reset() {
        endTime = -1L;
        startTime = -1L;
        startRealtime = -1L;
        useTimeMs = 0;
    }

    void start() {
        // The startTime == -1 guard makes repeated start() calls keep the first start time. In the
        // background nothing starts, and the tracker restarts the record when the app returns to
        // the foreground.
        if (startTime == -1L && AppStateManager.getInstance().isForeground()) {
            startTime = System.currentTimeMillis();
            startRealtime = SystemClock.elapsedRealtime();

            tracker.scheduleTimeout();

            if (LogUtils.isLogEnable()) {
                LogUtils.test("UnitTime", "UnitTime start|" + unit + "|" + scene);
            }
        }
    }

    void stop() {
        // Acts only on a started, not yet stopped run, so a second stop() before reset() changes
        // nothing.
        if (startTime > 0L && endTime == -1L) {
            endTime = System.currentTimeMillis();
            // Uses elapsed realtime, so the duration does not depend on the wall clock.
            useTimeMs = (int) (SystemClock.elapsedRealtime() - startRealtime);

            tracker.cancelTimeout();

            if (LogUtils.isLogEnable()) {
                LogUtils.test("UnitTime", "UnitTime end|" + unit + "|" + scene + "|" + useTimeMs);
            }
        }
    }
}
