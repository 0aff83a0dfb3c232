/*
 * Gives every Application.ActivityLifecycleCallbacks method an empty default body. An implementer
 * then overrides only the events it needs, such as onActivityStarted, and the rest stay no-ops.
 */
package com.teltatra.core.state;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public interface SimpleActivityLifecycleCallbacks extends
        Application.ActivityLifecycleCallbacks {
    default public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    default public void onActivityStarted(Activity activity) {
    }

    default public void onActivityResumed(Activity activity) {
    }

    default public void onActivityPaused(Activity activity) {
    }

    default public void onActivityStopped(Activity activity) {
    }

    default public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    default public void onActivityDestroyed(Activity activity) {
    }
}
