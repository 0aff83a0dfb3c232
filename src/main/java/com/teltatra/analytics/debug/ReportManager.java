/*
 * Keeps at most 500 debug lines, newest first, in a list guarded by the instance's lock. recordKey
 * and reportEvent prefix each line with "key" or "event". showDebugWindow copies the lines under
 * that lock and shows them in an AlertDialog.
 */
package com.teltatra.analytics.debug;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.LinkedList;
import java.util.Map;

/**
 * Keeps the latest counter keys and events recorded in this process and shows them in a dialog.
 */
public class ReportManager {
    private static final int MAX_ENTRIES = 500;
    private static final ReportManager instance = new ReportManager();
    private final LinkedList<String> entries = new LinkedList<>();

    public static ReportManager getInstance() {
        return instance;
    }

    public void recordKey(String key) {
        add("key " + key);
    }

    public void reportEvent(String eventName, Map<String, String> params) {
        add("event " + eventName + " " + params);
    }

    private synchronized void add(String entry) {
        entries.addFirst(entry);
        // Adding the 501st line drops the oldest one from the tail, keeping 500.
        if (entries.size() > MAX_ENTRIES) {
            entries.removeLast();
        }
    }

    /**
     * Call on the activity's UI thread.
     */
    public void showDebugWindow(Activity activity) {
        StringBuilder text = new StringBuilder();
        // Taken under the same lock as add, so lines added while the text is built cannot disturb
        // the loop.
        synchronized (this) {
            for (String entry : entries) {
                text.append(entry).append('\n');
            }
        }
        new AlertDialog.Builder(activity).setTitle("Analytics").setMessage(text)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
