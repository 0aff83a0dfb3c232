/*
 * Checks that a unit's time is reported, per unit and in total, once the only activity goes to the
 * background. It uses its own stub server with a zero clock offset and stops it at the end.
 */
package com.teltatra.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.teltatra.analytics.upload.model.ReportItem;
import com.teltatra.core.base.ContextHolder;
import com.teltatra.stub.tup.AnalyticReportHandler;
import com.teltatra.stub.tup.TupServerStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UnitTimeTest {

    private static JSONObject received(AnalyticReportHandler reports, String eventName) throws Exception {
        for (ReportItem item : reports.items()) {
            if (item.key.equals(eventName)) {
                return new JSONObject(item.value);
            }
        }
        return null;
    }

    // A8
    @Test
    public void unitTimeIsReportedPerUnitAndInTotalOnGoingToBackground() throws Exception {
        ContextHolder.initAppContext(RuntimeEnvironment.getApplication());
        TupServerStub server = new TupServerStub();
        AnalyticReportHandler reports = new AnalyticReportHandler(0);
        server.register("AnalyticReport", "clientReport", reports);
        AnalyticsTest.pointAt(server);
        AnalyticManager analytics = AnalyticManager.getInstance();
        analytics.setUploadProcess(true);

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        analytics.onUnitTimeStart("main", "home", "feed");
        assertEquals("home", analytics.getCurrentUnitName());
        assertEquals("feed", analytics.getCurrentUnitScene());
        // The assertions below expect use_time "6" for this five-second advance of the Robolectric
        // clock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        analytics.onUnitTimeStop("main");
        // Stopping the unit clears the current unit name to an empty string.
        assertEquals("", analytics.getCurrentUnitName());
        // Pausing and stopping the only activity sends the app to the background, which is what
        // produces the four unit-time reports; settle waits for them.
        activity.pause().stop();
        AnalyticsTest.settle();

        JSONObject unit = received(reports, "MTT_STAT_UNIT_TIME_V1");
        assertEquals("home", unit.getString("unit"));
        assertEquals("feed", unit.getString("scene"));
        assertEquals("6", unit.getString("use_time"));
        assertNotNull(received(reports, "MTT_STAT_UNIT_TIME_NEW"));
        assertEquals("6", received(reports, "STAT_TOTAL_UNIT_TIME_V1").getString("use_time"));
        assertEquals("6", received(reports, "STAT_TOTAL_UNIT_TIME").getString("use_time"));
        // The proxy still points at this stopped server until AnalyticsTest's setUp points it
        // elsewhere.
        server.stop();
    }
}
