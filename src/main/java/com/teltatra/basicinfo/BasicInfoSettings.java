package com.teltatra.basicinfo;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.sp.CVSharedPreferences;

import java.util.Locale;

/**
 * The basic-info settings of every process: the main process keeps them in its file and the other
 * processes reach that file through SharePreferencesProvider.
 */
public class BasicInfoSettings {
    private static final String NAME = "basic_info_settings";
    private static volatile CVSharedPreferences sInstance;

    public static CVSharedPreferences getInstance() {
        if (sInstance == null) {
            synchronized (BasicInfoSettings.class) {
                if (sInstance == null) {
                    sInstance = CVSharedPreferences.buildContentProviderSharedPreferences(
                            ContextHolder.getAppContext(), NAME);
                }
            }
        }
        return sInstance;
    }

    /**
     * Whether the running app is the legacy Phoenix host, told by its package name.
     */
    public static boolean isPhoenix() {
        return ContextHolder.getPackageName().toLowerCase(Locale.ROOT).contains("phoenix");
    }
}
