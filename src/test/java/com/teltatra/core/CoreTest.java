/*
 * Tests core utilities: version parsing in ContextHolder, receiver registration through
 * CVBroadcastManager, network state and its cache in NetStateUtils, device facts in DeviceUtils,
 * and notification checks in NotifyUtils. setUp sets the installed package's versionName so
 * ContextHolder has versions before initVersionInfo is called. Registration and the network
 * refresh finish on background loopers or executors, so tests use drain or wait on an executor
 * future before sending a broadcast or asserting.
 */
package com.teltatra.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.state.CVBroadcastManager;
import com.teltatra.core.state.CVBroadcastReceiver;
import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.teltatra.core.utils.net.NetStateUtils;
import com.teltatra.core.utils.sys.DeviceUtils;
import com.teltatra.core.utils.sys.NotifyUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The fallback versionName ContextHolder reads while initVersionInfo hasn't been called.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "3.4.0.567";
        ContextHolder.initAppContext(app);
    }

    /** Runs what is queued on the looper so far, then the main looper. */
    public static void drain(Looper looper) throws InterruptedException {
        // The looper handles messages in order, so the posted countDown runs only after everything
        // queued before it; the main looper is then run for work those messages posted back. A 5
        // second timeout fails the test.
        CountDownLatch latch = new CountDownLatch(1);
        new Handler(looper).post(latch::countDown);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // C1
    @Test
    public void contextAndVersionInfo() {
        assertEquals("com.teltatra.sdk", ContextHolder.getPackageName());
        // Without initVersionInfo, the versions come from the installed package
        assertEquals("3.4.0.567", ContextHolder.getVersionName());
        // The main version keeps the first two parts, 3.4, and the QUA version drops the dot
        // between them, 34.
        assertEquals("3.4", ContextHolder.getMainVersionName());
        assertEquals("34", ContextHolder.getQUAVersion());
        ContextHolder.initVersionInfo("com.teltatra.sdk", 120, "1.2.0.345");
        assertEquals(app, ContextHolder.getAppContext());
        assertEquals(120, ContextHolder.getVersionCode());
        assertEquals("1.2.0.345", ContextHolder.getVersionName());
        assertEquals("1.2", ContextHolder.getMainVersionName());
        assertEquals("12", ContextHolder.getQUAVersion());
        try {
            // "1.2" has only two parts, so it is refused with a RuntimeException whose message
            // must be exactly "VC illegal".
            ContextHolder.initVersionInfo("com.teltatra.sdk", 1, "1.2");
            throw new AssertionError("a version name without four parts is refused");
        } catch (RuntimeException expected) {
            assertEquals("VC illegal", expected.getMessage());
        }
    }

    // C3
    @Test
    public void broadcastReachesRegisteredReceiverUntilUnregistered() throws Exception {
        final List<String> received = new ArrayList<>();
        CVBroadcastReceiver receiver = new CVBroadcastReceiver() {
            @Override
            public void onReceive(Intent intent) {
                received.add(intent.getAction());
            }
        };
        CVBroadcastManager.getInstance().registerReceiver(receiver, new IntentFilter("com.teltatra.test.PING"));
        // Registration is queued, so both loopers run before the broadcast; sending it earlier
        // could arrive before the receiver is registered.
        shadowOf(Looper.getMainLooper()).idle();
        drain(CVExecutorSupplier.getLooperForRunShortTime());
        // Restricted to the app's own package, as an app-internal broadcast.
        app.sendBroadcast(new Intent("com.teltatra.test.PING").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());

        CVBroadcastManager.getInstance().unregisterReceiver(receiver);
        // Unregistering is queued the same way, so both loopers run again before the second
        // broadcast, which must then leave the count at 1.
        shadowOf(Looper.getMainLooper()).idle();
        drain(CVExecutorSupplier.getLooperForRunShortTime());
        app.sendBroadcast(new Intent("com.teltatra.test.PING").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
    }

    // C4
    @Test
    public void networkStateAndCacheRefreshedOnConnectivityChange() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetStateUtils.isNetworkAble(app));
        assertEquals(NetStateUtils.NETWORK_MODE_WIFI, NetStateUtils.getNetworkMode(app));
        assertEquals(ConnectivityManager.TYPE_WIFI, NetStateUtils.getNetworkStateInfo(app).type);
        // Lets work queued by the queries above finish before the network changes.
        shadowOf(Looper.getMainLooper()).idle();
        drain(CVExecutorSupplier.getLooperForRunShortTime());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        // With true, the result still says wifi after the active network became LTE, so it comes
        // from a cache that the connectivity broadcast below refreshes.
        assertEquals(NetStateUtils.NETWORK_MODE_WIFI, NetStateUtils.getNetworkMode(app, true));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Waits for an empty task on the background executor, giving the refresh queued by the
        // broadcast time to run before the check.
        CVExecutorSupplier.forBackgroundTasks().submit(() -> { }).get(5, TimeUnit.SECONDS);
        assertEquals(NetStateUtils.NETWORK_MODE_4G, NetStateUtils.getNetworkMode(app, true));
    }

    // C5
    @Test
    public void deviceFacts() {
        // Needed before the IMEI and IMSI can be read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("867530900000001");
        shadowOf(tm).setSubscriberId("460001234567890");
        shadowOf(tm).setNetworkOperator("46001");
        assertEquals("867530900000001", DeviceUtils.getIMEI());
        assertEquals("460001234567890", DeviceUtils.getIMSI());
        // The operator "46001" is split into its first three digits, "460", as MCC and the rest,
        // "01", as MNC.
        assertEquals("460", DeviceUtils.getMCC(app));
        assertEquals("01", DeviceUtils.getMNC(app));
        assertEquals(android.os.Build.BRAND, DeviceUtils.getBrand());
        assertTrue(DeviceUtils.getTotalRAMMemory() > 0);
        assertTrue(DeviceUtils.getDensity() > 0);
        assertTrue(DeviceUtils.getWidth() > 0 && DeviceUtils.getHeight() > 0);
        // The model with spaces, slashes, underscores, ampersands and pipes removed, with one
        // space added on each side.
        assertEquals(" " + android.os.Build.MODEL.replaceAll("[ /_&|]", "") + " ", DeviceUtils.getDeviceName());
    }

    // C6
    @Test
    public void notificationStatusAndSettings() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(NotifyUtils.isNotifyEnabled());
        shadowOf(nm).setNotificationsEnabled(false);
        assertEquals(NotifyUtils.NotifyEnableStatus.DISABLE, NotifyUtils.checkNotifyStatus());

        assertEquals(4, NotifyUtils.checkChannelStatus("news"));
        // A channel created with IMPORTANCE_NONE is reported as DISABLE.
        nm.createNotificationChannel(new NotificationChannel("news", "News", NotificationManager.IMPORTANCE_NONE));
        assertEquals(NotifyUtils.NotifyEnableStatus.DISABLE, NotifyUtils.checkChannelStatus("news"));

        // Starts the app's notification settings screen, with the package name in the APP_PACKAGE
        // extra.
        NotifyUtils.openNotifySetting();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", started.getAction());
        assertEquals(app.getPackageName(), started.getStringExtra("android.provider.extra.APP_PACKAGE"));
        assertFalse(NotifyUtils.isAppRtlLayout());
    }
}
