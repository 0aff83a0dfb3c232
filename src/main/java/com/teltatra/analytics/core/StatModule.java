/*
 * Base class for pipeline modules, holding a context and empty lifecycle hooks to override.
 * StatCenter, as shown, calls only onStart, when it starts.
 */
package com.teltatra.analytics.core;

import android.content.Context;

import com.teltatra.analytics.core.upload.UploadConfig;

import java.util.Map;

public class StatModule {
    protected Context context;

    public StatModule(Context context) {
        this.context = context;
    }

    public void onConfigChanged(UploadConfig current) {}

    public void onEvent(Map<String, String> params) {}

    public void onInit() {}

    public void onStart() {}

    public void onStop() {}

    public void onDestroy() {}
}
