package com.teltatra.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.teltatra.analytics.AnalyticManager;
import com.teltatra.analytics.AnalyticsTest;
import com.teltatra.analytics.upload.model.ReportItem;
import com.teltatra.basic.config.ConfigManager;
import com.teltatra.basic.dau.DAUReportCallback;
import com.teltatra.basic.dau.LoginRequestStruct;
import com.teltatra.basicinfo.BasicInfoSettings;
import com.teltatra.basicinfo.guid.GuidManager;
import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.utils.ByteUtils;
import com.teltatra.remoteconfig.RemoteConfig;
import com.teltatra.stub.dns.LocalDnsServer;
import com.teltatra.stub.tup.AnalyticReportHandler;
import com.teltatra.stub.tup.LoginHandler;
import com.teltatra.stub.tup.RemoteConfigHandler;
import com.teltatra.stub.tup.TupServerStub;
import com.teltatra.tup.TUPDataPacket;
import com.teltatra.tup.TUPRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The SDK started as an Application starts it, against the stand-in TUP server: the stored domain
 * config points at "localhost" (a host outside the DNS config), the remote config it gets back
 * routes to "tup-a.example" (a host in it), which the DNS stand-in resolves to the second server.
 */
@RunWith(RobolectricTestRunner.class)
public class BasicTest {
    /**
     * Static so the servers, handlers and callback events outlive a single test method; setUp
     * builds them only while first is still null.
     */
    static TupServerStub first;
    static TupServerStub routed;
    static LoginHandler logins;
    static AnalyticReportHandler reports;
    /**
     * A synchronized list, so the DAU callback can add to it from whatever thread it runs on while
     * tests read and poll it.
     */
    static final List<String> dauEvents = Collections.synchronizedList(new ArrayList<>());
    private Application app;

    /**
     * Tries the condition up to 200 times, running the main looper and sleeping 50 ms between
     * tries, so it waits about 10 seconds at most. The final assertTrue checks once more, so a
     * timeout fails the test instead of returning quietly.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // True only while no earlier setUp has filled the static fields, so servers, DNS, stored
        // config and the startup request are set up once.
        boolean firstLaunch = first == null;
        if (firstLaunch) {
            first = new TupServerStub();
            routed = new TupServerStub(first);
            logins = new LoginHandler(new byte[24]);
            reports = new AnalyticReportHandler(0);
            // Both servers share logins and reports, so those handlers collect requests whichever
            // server gets them. Each server gets its own config handler, whose answer routes to
            // the routed server's port.
            for (TupServerStub server : new TupServerStub[]{first, routed}) {
                server.register("loginNew", "doLogin", logins);
                server.register("AnalyticReport", "clientReport", reports);
                server.register("TUPConfigServer", "getServerDomainConfig",
                        new RemoteConfigHandler(RemoteConfigHandler.CONFIG_FILE, "http://tup-a.example:" + port(routed)));
            }
            new LocalDnsServer(Collections.singletonMap("tup-a.example", Collections.singletonList("127.0.0.1")), 60)
                    .setSystemProperties();
        }
        // Runs on every setUp, in the order an Application calls these: init with the first
        // server's public key, then attachBaseContext, then onCreate.
        BasicManager.getInstance().init(new BasicConfig.Builder().setRsaPublicKey(first.publicKey()).build());
        BasicManager.getInstance().onApplicationAttachBaseContext(app, app);
        BasicManager.getInstance().onApplicationCreate(app);
        if (firstLaunch) {
            BasicInfoSettings.getInstance().setString("cv_tup_domain_config",
                    "{\"domainConfig\":[{\"id\":1,\"url\":\"http://localhost:" + port(first) + "\",\"isDefault\":true}]}");
            // These values come back in the login: dailyActiveReport... expects callerPos "home_3"
            // and "action=open" in deviceInfo.
            BasicManager.getInstance().setCallInfo("home", 3, "open", 1500);
            // Records each callback as "start", "success" or "fail <code>" in arrival order.
            BasicManager.getInstance().setDAUReportCallback(new DAUReportCallback() {
                @Override
                public void onDAUReportStart() {
                    dauEvents.add("start");
                }

                @Override
                public void onDAUReportSuccess() {
                    dauEvents.add("success");
                }

                @Override
                public void onDAUReportFail(int code, Throwable throwable) {
                    dauEvents.add("fail " + code);
                }
            });
            // The await makes every test start only after the startup batch has been answered and
            // both config and guid are saved.
            BasicManager.getInstance().sendBasicRequest();
            await(() -> "2".equals(BasicInfoSettings.getInstance().getString("cv_tup_config_version", ""))
                    && GuidManager.getInstance().isValidate());
        }
    }

    static int port(TupServerStub server) {
        return Integer.parseInt(server.url().substring(server.url().lastIndexOf(':') + 1));
    }

    /** The quality event of the call with the tag, and of the server when one is given. */
    private static JSONObject reported(String tag, String serverName) throws Exception {
        // Scans the items in arrival order and returns the params of the first quality event with
        // the tag; a null serverName matches any server. Returns null when nothing matches, which
        // the await loop in qualityOfEachCall... relies on.
        for (ReportItem item : reports.items()) {
            JSONObject params = new JSONObject(item.value);
            if (item.key.equals(TupRequestListener.EVENT_QUALITY) && tag.equals(params.optString("tag"))
                    && (serverName == null || serverName.equals(params.optString("server_name")))) {
                return params;
            }
        }
        return null;
    }

    // B2
    @Test
    public void startupBatchGetsTheServersGuidThatSurvivesARestart() throws Exception {
        // The first request the first server received is the startup batch, with login and then
        // the config query together in one request.
        List<TUPDataPacket> batch = first.received().get(0).packets;
        assertEquals("doLogin", batch.get(0).getFuncName());
        assertEquals("getServerDomainConfig", batch.get(1).getFuncName());
        String guid = GuidManager.getInstance().getGuidString();
        assertNotEquals("00000000000000000000000000000000", guid);
        assertFalse(BasicManager.getInstance().needNextDayReport());

        // Clears the GuidManager singleton through reflection, so the next getInstance builds a
        // new manager that must reload the same guid from storage, as after a restart.
        Field instance = GuidManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        assertEquals(guid, GuidManager.getInstance().getGuidString());
        assertTrue(GuidManager.getInstance().isValidate());
    }

    // B3, B1 (the foreground tracker)
    @Test
    public void dailyActiveReportCallsBackAndIsSentOnReturningToForeground() throws Exception {
        // The first pair comes from the startup request in setUp.
        assertEquals("[start, success]", dauEvents.subList(0, 2).toString());
        assertEquals(String.valueOf(ContextHolder.getVersionCode()),
                BasicInfoSettings.getInstance().getString("cv_dau_req_pre_build", ""));
        // Counts are taken first because logins and dauEvents already hold entries from setUp and
        // from earlier tests.
        int loginsBefore = logins.logins().size();
        int eventsBefore = dauEvents.size();
        // Stopping the only started activity sends the app to the background; starting a new one
        // brings it back, which should bring one more login and one more start/success pair.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        Robolectric.buildActivity(Activity.class).setup();
        await(() -> logins.logins().size() > loginsBefore && dauEvents.size() >= eventsBefore + 2);
        assertEquals("[start, success]", dauEvents.subList(eventsBefore, eventsBefore + 2).toString());
        LoginRequestStruct login = logins.logins().get(loginsBefore);
        assertEquals("home_3", login.callerPos);
        assertTrue(login.deviceInfo, login.deviceInfo.contains("action=open"));
        // The guid bytes sent with the login, hex-encoded, equal the current guid string.
        assertEquals(GuidManager.getInstance().getGuidString(), ByteUtils.byteToHexString(login.guid));
    }

    /**
     * Counts requests whose first packet is for the AnalyticReport servant; requests with no
     * packets are skipped, so get(0) never runs on an empty list.
     */
    private static int countAnalytics(TupServerStub server) {
        int count = 0;
        for (TupServerStub.Received received : server.received()) {
            if (!received.packets.isEmpty() && received.packets.get(0).getServantName().equals("AnalyticReport")) {
                count++;
            }
        }
        return count;
    }

    // B4, B1 (DNS policy and routing)
    @Test
    public void remoteConfigIsStoredAndRoutesTheNextCall() throws Exception {
        assertEquals("2", BasicInfoSettings.getInstance().getString("cv_tup_config_version", ""));
        assertTrue(BasicInfoSettings.getInstance().getString("cv_tup_domain_config", "").contains("tup-a.example"));
        // For an AnalyticReport call, server 0 of the stored domain config is now the routed
        // server's URL from the remote config.
        assertEquals("http://tup-a.example:" + port(routed), ConfigManager.getInstance().getDomainConfig()
                .getServer(0, new TUPRequest("AnalyticReport", "clientReport")).server());
        assertTrue(ConfigManager.getInstance().getDnsConfig().canUse("tup-a.example"));
        assertFalse(RemoteConfig.getInstance().getConfigEnable("open_self_network_detect_service", true));
        assertTrue(AnalyticManager.getInstance().isPreventEventCode("spam"));

        // Settling before counting puts uploads left from setUp or earlier steps into the before
        // counts, so the difference below comes from this event alone.
        AnalyticsTest.settle();
        int routedBefore = countAnalytics(routed);
        int firstBefore = countAnalytics(first);
        AnalyticManager.getInstance().userBehaviorStatistics("routed", Collections.singletonMap("k", "v"), true);
        AnalyticsTest.settle();
        // Exactly one more upload reaches routed and none reaches first, so the remote config
        // alone decides where the event goes.
        assertEquals(routedBefore + 1, countAnalytics(routed));
        assertEquals(firstBefore, countAnalytics(first));
    }

    // B9, B1 (quality listener; a host outside the DNS config goes to the system DNS)
    @Test
    public void qualityOfEachCallReachesTheServer() throws Exception {
        // Each try flushes the analytics cache and settles, because the quality events may still
        // be cached when the test starts.
        await(() -> {
            AnalyticManager.getInstance().uploadCacheData();
            AnalyticsTest.settle();
            return reported("basic", null) != null && reported("", "loginNew") != null;
        });
        JSONObject batch = reported("basic", null);
        assertEquals("0", batch.getString("code"));
        // The startup batch went to localhost, which the DNS config doesn't list, so the event
        // carries no dns_type.
        assertEquals("http://localhost:" + port(first), batch.getString("url"));
        assertFalse(batch.has("dns_type"));
        // The event with an empty tag and server name loginNew is the one for the doLogin call
        // itself.
        assertEquals("doLogin", reported("", "loginNew").getString("func_name"));
    }

    // B1: a suspected man-in-the-middle answer is sent again to the MITM server of the config
    @Test
    public void mitmAnswerIsSentAgain() throws Exception {
        AnalyticsTest.settle();
        int before = routed.received().size();
        // routed answers the next request with 403. The upload is then sent again, so routed
        // receives two requests for this one event.
        routed.answerNext(403);
        AnalyticManager.getInstance().userBehaviorStatistics("after_mitm", Collections.singletonMap("k", "v"), true);
        AnalyticsTest.settle();
        assertEquals(before + 2, routed.received().size());
        boolean arrived = false;
        // The event still has to arrive; reports gathers items from both servers, so it finds the
        // event whichever server got the resend.
        for (ReportItem item : reports.items()) {
            arrived |= item.key.equals("after_mitm");
        }
        assertTrue(arrived);
    }
}
