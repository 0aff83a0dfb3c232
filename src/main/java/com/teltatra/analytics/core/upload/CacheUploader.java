/*
 * Lazily made StatModule whose onStart hands one DbUploadTask to UploadScheduler with the
 * StatExecutor. This is the same path EventStore.flush takes when asked to upload.
 */
package com.teltatra.analytics.core.upload;

import android.content.Context;

import com.teltatra.analytics.core.StatModule;
import com.teltatra.analytics.core.store.StatExecutor;
import com.teltatra.analytics.process.DbUploadTask;
import com.teltatra.analytics.process.UploadScheduler;

/**
 * On start, sends what earlier runs left: stored events, then cached requests whose upload failed.
 */
public class CacheUploader extends StatModule {
    /**
     * Volatile for the double-checked creation in getInstance; only the context of the first call
     * is kept.
     */
    private static volatile CacheUploader instance;

    private CacheUploader(Context context) {
        super(context);
    }

    public static CacheUploader getInstance(Context context) {
        if (instance == null) {
            synchronized (CacheUploader.class) {
                if (instance == null) {
                    instance = new CacheUploader(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onStart() {
        UploadScheduler.getInstance(context).submit(new DbUploadTask(context), StatExecutor.getInstance());
    }
}
