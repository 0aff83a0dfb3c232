/*
 * Checks that AppStateManager follows foreground and background only through activity lifecycle
 * events it sees after setup. An activity started before initAppContext isn't counted, so stopping
 * it leaves the state at background. Two later activities make the app foreground, and only
 * stopping both of them sends it back. The listener records each transition as "old->new".
 */
package com.teltatra.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.state.AppStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest {

    // C2
    @Test
    public void foregroundAndBackgroundFollowActivities() {
        // An activity already started when the tracker is set up
        ActivityController<Activity> early = Robolectric.buildActivity(Activity.class).setup();
        ContextHolder.initAppContext(RuntimeEnvironment.getApplication());
        AppStateManager manager = AppStateManager.getInstance();
        final List<String> changes = new ArrayList<>();
        manager.addStateChangedListener((oldState, newState) -> changes.add(oldState + "->" + newState));
        assertFalse(manager.isForeground());
        // Start time stays -1 until the app first comes to the foreground.
        assertEquals(-1, manager.getStartTimeMs());

        // Stopping the untracked activity changes nothing, since its start was never counted.
        early.pause().stop();
        assertFalse(manager.isForeground());

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(manager.isForeground());
        assertTrue(manager.getStartTimeMs() > 0);
        first.pause().stop();
        // Still foreground because the second activity is still started.
        assertTrue(manager.isForeground());
        second.pause().stop();
        assertFalse(manager.isForeground());
        // Exactly two transitions: one when the first activity started and one when the last one
        // stopped; the early activity and the first stop add none.
        assertEquals("[2->1, 1->2]", changes.toString());
    }
}
