package com.teltatra.core.sp;

import android.content.Context;

import com.tencent.mmkv.MMKV;

/**
 * Initialises MMKV once per process and hands out its instances.
 */
public class MMKVManager {
    private static volatile MMKVManager sInstance;

    private MMKVManager(Context context) {
        MMKV.initialize(context);
    }

    public static MMKVManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (MMKVManager.class) {
                if (sInstance == null) {
                    sInstance = new MMKVManager(context);
                }
            }
        }
        return sInstance;
    }

    public MMKV mmkvWithID(String id, int mode) {
        return MMKV.mmkvWithID(id, mode);
    }
}
