/*
 * Robolectric tests that record analytics events through AnalyticManager and check what a stub TUP
 * server received. setUp points every TUP call at one class-wide stub server and lets the
 * analytics threads settle. Each test records events, uses upload or settle to make them leave,
 * then reads the received report items back with uploaded (one event's params) or packedCounters
 * (all counter text). Because items from earlier tests stay on the server, each test uses event
 * names of its own.
 */
package com.teltatra.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.teltatra.analytics.core.StatCenter;
import com.teltatra.analytics.core.info.ClientInfoProvider;
import com.teltatra.analytics.core.store.DbCounter;
import com.teltatra.analytics.core.store.StatExecutor;
import com.teltatra.analytics.upload.model.ReportItem;
import com.teltatra.basicinfo.BasicInfoSettings;
import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.threadpool.CoreHandlerThread;
import com.teltatra.remoteconfig.RemoteConfig;
import com.teltatra.stub.tup.AnalyticReportHandler;
import com.teltatra.stub.tup.TupServerStub;
import com.teltatra.tup.ATUPRequest;
import com.teltatra.tup.TUPClientProxy;
import com.teltatra.tup.TUPRSAPublicKey;
import com.teltatra.tup.TUPServer;
import com.teltatra.tup.TUPServerConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * One hour in milliseconds, given to the report handler;
     * serverTimeOffsetComesFromTheUploadResponse expects the client's server-time offset to land
     * within a minute of it.
     */
    private static final long CLOCK_AHEAD = 3600_000L;
    /** One server for the class: what a test sent stays there; each test looks for its own events. */
    private static TupServerStub server;
    private static AnalyticReportHandler reports;
    private AnalyticManager analytics;

    @Before
    public void setUp() throws Exception {
        ContextHolder.initAppContext(RuntimeEnvironment.getApplication());
        if (server == null) {
            server = new TupServerStub();
            reports = new AnalyticReportHandler(CLOCK_AHEAD);
            server.register("AnalyticReport", "clientReport", reports);
        }
        // Re-pointed for every test because UnitTimeTest aims the same TUPClientProxy singleton at
        // its own server.
        pointAt(server);
        analytics = AnalyticManager.getInstance();
        analytics.setUploadProcess(true);
        // Lets the work started by setup finish before the test records anything.
        settle();
    }

    /** Sends every TUP call to the server. */
    static void pointAt(final TupServerStub server) {
        // Every request, whatever its type, gets the stub's RSA key and URL.
        TUPClientProxy.getInstance().setServerConfig(new TUPServerConfig() {
            @Override
            public TUPRSAPublicKey getRsaPublicKey() {
                return server.publicKey();
            }

            @Override
            public TUPServer getServer(int type, ATUPRequest request) {
                return new TUPServer().server(server.url());
            }
        });
    }

    /** Lets the analytics threads finish what was handed to them, and what that handed on. */
    public static void settle() throws Exception {
        // Each round waits for a no-op posted behind the handler thread's queue, then for a no-op
        // task on StatExecutor; four rounds catch work handed back and forth between them up to
        // four times.
        for (int i = 0; i < 4; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            new Handler(CoreHandlerThread.getInstance().getLooper()).post(latch::countDown);
            // The 10-second limit turns a stuck thread into a failed test instead of a hang.
            assertTrue(latch.await(10, TimeUnit.SECONDS));
            StatExecutor.getInstance().submit(() -> { }).get(10, TimeUnit.SECONDS);
        }
    }

    private Map<String, String> uploaded(String eventName) throws Exception {
        for (ReportItem item : reports.items()) {
            if (item.key.equals(eventName)) {
                Map<String, String> params = new HashMap<>();
                JSONObject json = new JSONObject(item.value);
                for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // The isNull check keeps a JSON null as a Java null rather than text.
                    params.put(key, json.isNull(key) ? null : json.getString(key));
                }
                params.put("@type", String.valueOf(item.type));
                return params;
            }
        }
        return null;
    }

    /** All counters the server received, packed as "key,value;". */
    private String packedCounters() throws Exception {
        StringBuilder packed = new StringBuilder();
        for (ReportItem item : reports.items()) {
            if (item.key.equals("MTT_STAT_PROTOCOL")) {
                // Counters arrive inside MTT_STAT_PROTOCOL items under "protocal"; the texts of
                // all such items are joined, so a counter sent twice appears twice.
                packed.append(new JSONObject(item.value).getString("protocal"));
            }
        }
        return packed.toString();
    }

    private void upload() throws Exception {
        // Flushes first and settles, so the upload that follows sees the flushed records.
        analytics.flushObjects(false);
        settle();
        analytics.uploadCacheData();
        settle();
    }

    // A1, A7
    @Test
    public void countersArePackedIntoProtocolEvents() throws Exception {
        // The expectations below trace each form: "open" counts one per call, giving 2; "score"
        // with an int keeps the last value, 5; "clicks" with true adds, 2 + 2 = 4.
        analytics.userBehaviorStatistics("open");
        analytics.userBehaviorStatistics("open");
        analytics.userBehaviorStatistics("score", 3);
        analytics.userBehaviorStatistics("score", 5);
        analytics.userBehaviorStatistics("clicks", 2, true);
        analytics.userBehaviorStatistics("clicks", 2, true);
        upload();
        String packed = packedCounters();
        assertTrue(packed, packed.contains("open,2;"));
        assertTrue(packed, packed.contains("score,5;"));
        assertTrue(packed, packed.contains("clicks,4;"));
        assertEquals("0", uploaded("RECORD_DB_COUNT").get("record_count"));
    }

    // A1: the counters are sent at once on the 251st record since they were last sent, not on
    // every record after it
    @Test
    public void countersAreSentAtOnceOnlyPastTheBatchSize() throws Exception {
        // Sends earlier leftovers first so the bulk counter starts from zero.
        upload();
        for (int i = 0; i < 251; i++) {
            analytics.userBehaviorStatistics("bulk");
        }
        settle();
        // Recorded after the 251st record; the asserts show it is not sent at once, and the later
        // flushEvents and upload don't carry it either.
        analytics.userBehaviorStatistics("late");
        settle();
        StatCenter.getInstance().flushEvents(false, false);
        analytics.uploadCacheData();
        settle();
        String packed = packedCounters();
        assertTrue(packed, packed.contains("bulk,251;"));
        assertFalse(packed, packed.contains("late,"));
    }

    // A2, A3
    @Test
    public void eventsTravelByTheirKindWithCommonParams() throws Exception {
        analytics.addCommonParam("uid", "42");
        Map<String, String> params = Collections.singletonMap("from", "test");
        analytics.userBehaviorStatistics("login", params);
        analytics.userBehaviorStatistics("pay", params, true);
        analytics.instantUserBehaviorStatistics("tap", params);
        analytics.largeFlowUserBehaviorStatistics("feed", params);
        settle();
        // The plain call stays stored until upload, while pay, tap and feed arrive at once with
        // types 32, 48 and 64; login later arrives with type 0.
        assertNull(uploaded("login"));
        assertEquals("32", uploaded("pay").get("@type"));
        assertEquals("48", uploaded("tap").get("@type"));
        assertEquals("64", uploaded("feed").get("@type"));
        upload();
        Map<String, String> login = uploaded("login");
        assertEquals("test", login.get("from"));
        assertEquals("42", login.get("uid"));
        assertTrue(login.containsKey("base_network_type"));
        assertTrue(login.containsKey("base_ppvn"));
        assertEquals(uploaded("pay").get("base_ppvn"), login.get("base_ppvn"));
        assertEquals("0", login.get("@type"));
        // A record count of 0 after upload shows the uploaded records were removed from the store.
        assertEquals(0, DbCounter.getRecordCount(RuntimeEnvironment.getApplication()));
    }

    // A4
    @Test
    public void blacklistedEventIsNotStored() throws Exception {
        assertFalse(analytics.isPreventEventCode("spam"));
        // The blacklist is a comma-separated list inside the remote-config switches JSON, read
        // back from settings.
        BasicInfoSettings.getInstance().setString(RemoteConfig.KEY_SWITCHES, "{\"event_blacklist\":\"spam,junk\"}");
        assertTrue(analytics.isPreventEventCode("spam"));
        analytics.userBehaviorStatistics("spam", Collections.singletonMap("a", "b"), true);
        analytics.userBehaviorStatistics("kept", Collections.singletonMap("a", "b"));
        upload();
        assertNull(uploaded("spam"));
        assertEquals("b", uploaded("kept").get("a"));
    }

    // A5: a failed batch stays cached and is sent again
    @Test
    public void failedBatchIsResent() throws Exception {
        analytics.userBehaviorStatistics("retry_me", Collections.singletonMap("n", "1"));
        // The stub answers the next call with 500, so the batch is kept as one stored request
        // until the next uploadCacheData succeeds.
        server.answerNext(500);
        upload();
        assertNull(uploaded("retry_me"));
        assertEquals(1, DbCounter.getRequestCount(RuntimeEnvironment.getApplication()));
        analytics.uploadCacheData();
        settle();
        assertEquals("1", uploaded("retry_me").get("n"));
        assertEquals(0, DbCounter.getRequestCount(RuntimeEnvironment.getApplication()));
    }

    // A5: events recorded while uploads are pending go out once they resume
    @Test
    public void pendingUploadHoldsEventsUntilResumed() throws Exception {
        // While pending, neither the at-once event nor the counter reaches the server, even
        // through upload.
        analytics.setPendingUpload(true);
        analytics.userBehaviorStatistics("held", Collections.singletonMap("k", "v"), true);
        analytics.userBehaviorStatistics("held_counter");
        upload();
        assertNull(uploaded("held"));
        // Settling alone lets the held at-once event out; the held counter needs another upload.
        analytics.setPendingUpload(false);
        settle();
        assertEquals("v", uploaded("held").get("k"));
        upload();
        assertTrue(packedCounters().contains("held_counter,1;"));
    }

    // A6
    @Test
    public void serverTimeOffsetComesFromTheUploadResponse() throws Exception {
        analytics.userBehaviorStatistics("first", Collections.singletonMap("k", "v"), true);
        settle();
        long offset = ClientInfoProvider.getInstance().getServerTimeOffset();
        // The offset is learned from the response to the first at-once upload.
        assertTrue("offset " + offset, Math.abs(offset - CLOCK_AHEAD) < 60_000);
        long before = System.currentTimeMillis();
        analytics.userBehaviorStatistics("second", Collections.singletonMap("k", "v"), true);
        settle();
        for (ReportItem item : reports.items()) {
            if (item.key.equals("second")) {
                // Timestamps of later events include the offset, with a minute of slack.
                assertTrue(item.timestamp >= before + CLOCK_AHEAD - 60_000);
            }
        }
    }

    // A9
    @Test
    public void debugWindowShowsRecordedKeysAndEvents() throws Exception {
        analytics.userBehaviorStatistics("debug_key");
        analytics.userBehaviorStatistics("debug_event", Collections.singletonMap("x", "y"));
        // The debug window needs a running activity; its text is read from the latest dialog's
        // message.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        analytics.showDebugWindow(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = shadowOf(dialog).getMessage().toString();
        assertTrue(text, text.contains("debug_key"));
        assertTrue(text, text.contains("debug_event"));
    }
}
