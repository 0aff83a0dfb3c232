/*
 * Lazily created singleton with double-checked locking that opens a private SharedPreferences file
 * whose name includes the current process name, so each process keeps separate settings.
 */
package com.teltatra.tup.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.utils.sys.ThreadUtils;

public class TupSettings {
    private static volatile TupSettings instance;
    private SharedPreferences preferences;

    private TupSettings() {
        // The file name is the result of getCurrentProcessNameIgnoreColon followed by
        // "_TUP_INFO_SETTING". ContextHolder must already hold the app context when getInstance
        // first runs.
        preferences = ContextHolder.getAppContext().getSharedPreferences((ThreadUtils.getCurrentProcessNameIgnoreColon(ContextHolder.getAppContext()) + "_" + "TUP_INFO_SETTING"), Context.MODE_PRIVATE);
    }


    public static TupSettings getInstance() {
        if (instance == null) {
            synchronized (TupSettings.class) {
                if (instance == null) {
                    instance = new TupSettings();
                }
            }
        }
        return instance;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }


}
