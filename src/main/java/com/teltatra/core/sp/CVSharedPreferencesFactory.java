/*
 * Caches one store object per name for each of three kinds (plain file, TYPE_MMKV and
 * ContentProvider-backed), so every CVSharedPreferences with the same name shares one instance
 * within a process. Each getter uses a two-level lock: a global lock only guards creation of the
 * per-name lock object, and that per-name lock guards creation of the store. Different names can
 * therefore be opened in parallel while each name is built once. Lookups first read the concurrent
 * map without locking and take a lock only on a miss.
 */
package com.teltatra.core.sp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CVSharedPreferencesFactory {
    private static Object sPrefLocksLock = new Object();
    /**
     * Per-name lock objects are never removed, so at most one lock exists per name for the life of
     * the process.
     */
    private static Map<String, Object> sPrefLocks = new ConcurrentHashMap<>();

    /**
     * Keyed by name only: a later request with a different mode or isMulti gets the first
     * instance, and mode then only decides whether a reload is requested.
     */
    private static Map<String, SharedPreferencesImpl> sPrefs = new ConcurrentHashMap<>();

    private static Object sMMKVLocksLock = new Object();
    private static Map<String, Object> sMMKVLocks = new ConcurrentHashMap<>();
    private static Map<String, MMKVSharedPreferences> sMMKVs = new ConcurrentHashMap<>();

    private static Object sContentProviderSharedPrefsLocksLock = new Object();
    private static Map<String, Object> sContentProviderSharedPrefsLocks = new ConcurrentHashMap<>();
    private static Map<String, ContentProviderSharedPreferences> sContentProviderSharedPrefs = new ConcurrentHashMap<>();

    public static SharedPreferences getSharedPreferences(Context context, String name, int mode) {
        return getSharedPreferences(context, name, mode, false);
    }

    public static SharedPreferences getSharedPreferences(Context context, String name,
                                                         int mode, boolean isMulti) {
        Context appContext = context.getApplicationContext();
        if (appContext != null) {
            context = appContext;
        }
        // ConcurrentHashMap rejects null keys, so a null name maps to "null" for apps targeting
        // below KITKAT; otherwise a null name throws NullPointerException at the lookup below.
        if (context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.KITKAT
            && name == null) {
            name = "null";
        }
        Object lock = sPrefLocks.get(name);
        if (lock == null) {
            synchronized (sPrefLocksLock) {
                lock = sPrefLocks.get(name);
                if (lock == null) {
                    lock = new Object();
                    sPrefLocks.put(name, lock);
                }
            }
        }

        SharedPreferencesImpl sharedPreferences = sPrefs.get(name);
        if (sharedPreferences == null) {
            synchronized (lock) {
                // Checked again under the lock because another thread may have created the store
                // between the unlocked read and taking the lock.
                sharedPreferences = sPrefs.get(name);
                if (sharedPreferences == null) {
                    sharedPreferences = new SharedPreferencesImpl(SharedPreferencesImpl.getSharedPrefsFile(context, name), mode, isMulti);
                    sPrefs.put(name, sharedPreferences);
                }
            }
        } else {
            // Only a cached hit can reload; a newly created instance is returned as is. With
            // MODE_MULTI_PROCESS set, a second call for the same name asks the existing instance
            // to reload if the file changed.
            if ((mode & Context.MODE_MULTI_PROCESS) != 0) {
                sharedPreferences.startReloadIfChangedUnexpectedly();
            }
        }
        return sharedPreferences;
    }

    static SharedPreferences getMMKVSharedPreferences(Context context, String name, boolean needImportFromSp) {
        Context appContext = context.getApplicationContext();
        if (appContext != null) {
            context = appContext;
        }
        Object lock = sMMKVLocks.get(name);
        if (lock == null) {
            synchronized (sMMKVLocksLock) {
                lock = sMMKVLocks.get(name);
                if (lock == null) {
                    lock = new Object();
                    sMMKVLocks.put(name, lock);
                }
            }
        }

        MMKVSharedPreferences sharedPreferences = sMMKVs.get(name);
        if (sharedPreferences == null) {
            synchronized (lock) {
                sharedPreferences = sMMKVs.get(name);
                if (sharedPreferences == null) {
                    sharedPreferences = new MMKVSharedPreferences(context, name, 2, needImportFromSp);
                    sMMKVs.put(name, sharedPreferences);
                }
            }
        }
        return sharedPreferences;
    }

    static void onLowMemory(){
        // Only frees memory inside each cached store; the instances stay in sMMKVs and are reused
        // by later lookups.
        for(MMKVSharedPreferences sharedPreferences : sMMKVs.values()){
            if(sharedPreferences != null) {
                sharedPreferences.clearMemoryCache();
            }
        }
    }

    static ContentProviderSharedPreferences getContentProviderSharedPreferences(Context context, String name) {
        Context appContext = context.getApplicationContext();
        if (appContext != null) {
            context = appContext;
        }
        Object lock = sContentProviderSharedPrefsLocks.get(name);
        if (lock == null) {
            synchronized (sContentProviderSharedPrefsLocksLock) {
                lock = sContentProviderSharedPrefsLocks.get(name);
                if (lock == null) {
                    lock = new Object();
                    sContentProviderSharedPrefsLocks.put(name, lock);
                }
            }
        }

        ContentProviderSharedPreferences sharedPreferences = sContentProviderSharedPrefs.get(name);
        if (sharedPreferences == null) {
            synchronized (lock) {
                sharedPreferences = sContentProviderSharedPrefs.get(name);
                if (sharedPreferences == null) {
                    // The new store receives the application context when one is present, matching
                    // the other two getters.
                    sharedPreferences = new ContentProviderSharedPreferences(context, name);
                    sContentProviderSharedPrefs.put(name, sharedPreferences);
                }
            }
        }
        return sharedPreferences;
    }
}
