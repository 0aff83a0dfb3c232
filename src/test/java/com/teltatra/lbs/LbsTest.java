/*
 * Drives this package's LocationManager singleton against Robolectric's shadows of the platform
 * location, Wi-Fi and telephony services. It covers single location requests, the best last-known
 * location, the ordered Wi-Fi list and cell data. Tests feed values into the platform shadows and
 * read results through LocationManager.getInstance(). The single-request tests poll until a
 * listener appears on the platform service before simulating a location, then idle the main looper
 * so the result is delivered.
 */
package com.teltatra.lbs;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.teltatra.core.base.ContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LbsTest {
    /**
     * LocationManager and the foreground tracking keep the Application they first see, so every
     * test works on the first test's Application, with its activity in the foreground.
     */
    private static Application sApp;
    /**
     * Kept so a test can move the app between foreground and background and back again.
     */
    private static ActivityController<Activity> sActivity;

    @Before
    public void setUp() {
        // Only the first test sets up the Application, ContextHolder and the resumed activity;
        // later tests reuse them.
        if (sApp == null) {
            sApp = RuntimeEnvironment.getApplication();
            ContextHolder.initAppContext(sApp);
            sActivity = Robolectric.buildActivity(Activity.class).setup();
        }
        // Both location permissions are granted before each test, so no test depends on an earlier
        // one having run.
        shadowOf(sApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Fully qualified because this package has its own LocationManager class.
     */
    private static android.location.LocationManager locationService() {
        return (android.location.LocationManager) sApp.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Builds a location timestamped ageMs before now. The fixed 12.5 accuracy is later checked on
     * the stored copy.
     */
    private static Location fix(String provider, double latitude, double longitude, long ageMs) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(12.5f);
        location.setTime(System.currentTimeMillis() - ageMs);
        return location;
    }

    // L1
    @Test
    public void singleFixIsDeliveredStoredAndServedInBackground() throws Exception {
        android.location.LocationManager service = locationService();
        shadowOf(service).setProviderEnabled(GPS_PROVIDER, true);
        shadowOf(service).setProviderEnabled(NETWORK_PROVIDER, false);
        final BlockingQueue<LocationInfo> fixes = new LinkedBlockingQueue<>();
        // Results are queued so the test can wait for them with a timeout.
        LocationManager.getInstance().requestSingleUpdate(fixes::add);
        awaitLocationRequest(service);
        // Only GPS is enabled, so the simulated GPS location is the one delivered.
        shadowOf(service).simulateLocation(fix(GPS_PROVIDER, 22.54, 114.05, 0));
        shadowOf(Looper.getMainLooper()).idle();
        LocationInfo info = fixes.poll(5, TimeUnit.SECONDS);
        assertEquals(22.54, info.latitude, 0);
        assertEquals(114.05, info.longitude, 0);

        // With the activity stopped the app is in the background. The next request is answered at
        // once from the stored location: poll() does not wait, yet it finds a value matching the
        // earlier one in text, accuracy and provider.
        sActivity.pause().stop();
        try {
            LocationManager.getInstance().requestSingleUpdate(fixes::add);
            LocationInfo stored = fixes.poll();
            assertEquals(info.toString(), stored.toString());
            assertEquals(12.5f, stored.accuracy, 0);
            assertEquals(GPS_PROVIDER, stored.provider);
        } finally {
            // Restores the foreground state that the other tests share.
            sActivity.start().resume();
        }
    }

    private static void awaitLocationRequest(android.location.LocationManager service) throws InterruptedException {
        // Polls for up to 500 rounds of 10 ms, about 5 s, and stops as soon as a listener is
        // registered. It returns quietly if none appears.
        for (int i = 0; i < 500 && shadowOf(service).getLocationUpdateListeners().isEmpty(); i++) {
            Thread.sleep(10);
        }
    }

    // L1: a callback that asks again from its result gets the next fix, and only that one
    @Test
    public void callbackMayRequestAgainFromItsResult() throws Exception {
        android.location.LocationManager service = locationService();
        shadowOf(service).setProviderEnabled(GPS_PROVIDER, true);
        shadowOf(service).setProviderEnabled(NETWORK_PROVIDER, false);
        final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        // The callback asks again from inside its own result delivery.
        LocationManager.getInstance().requestSingleUpdate(info -> {
            seen.add("first " + info.latitude);
            LocationManager.getInstance().requestSingleUpdate(again -> seen.add("second " + again.latitude));
        });
        awaitLocationRequest(service);
        shadowOf(service).simulateLocation(fix(GPS_PROVIDER, 1.5, 2.5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("first 1.5", seen.poll(5, TimeUnit.SECONDS));
        // Waits for the nested request's listener before sending the next location, which must
        // reach the second callback.
        awaitLocationRequest(service);
        shadowOf(service).simulateLocation(fix(GPS_PROVIDER, 3.5, 4.5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("second 3.5", seen.poll(5, TimeUnit.SECONDS));
    }

    // L2
    @Test
    public void lastBestLocationIsTheYoungestKnownFix() {
        // Every provider gets a 60 s old reading, then the network provider gets a 5 s old one.
        // The youngest, at 3.5, must win.
        for (String provider : locationService().getAllProviders()) {
            shadowOf(locationService()).setLastKnownLocation(provider, fix(provider, 1.5, 2.5, 60_000));
        }
        shadowOf(locationService()).setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 3.5, 4.5, 5_000));
        LocationInfo best = LocationManager.getInstance().getLastBestLocation();
        assertEquals(3.5, best.latitude, 0);
        assertEquals(NETWORK_PROVIDER, best.provider);
        // No known reading is younger than the 1_000 limit, because the youngest is 5_000 ms old,
        // so null is returned.
        assertNull(LocationManager.getInstance().getLastBestLocation(1_000));
    }

    /**
     * ScanResult's fields are public and set directly.
     */
    private static ScanResult scan(String ssid, String bssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.level = level;
        return result;
    }

    // L3
    @Test
    public void wifiListHasTheConnectedNetworkFirstThenTheStrongest() {
        WifiManager wifi = (WifiManager) sApp.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // The connected network "home" has link speed 72 and also appears in the scan list.
        android.net.wifi.WifiInfo connected = ShadowWifiInfo.newInstance();
        shadowOf(connected).setSSID("home");
        shadowOf(connected).setBSSID("02:00:00:00:00:01");
        shadowOf(connected).setLinkSpeed(72);
        shadowOf(wifi).setConnectionInfo(connected);
        // Scan results are given out of order on purpose, with the connected network in the
        // middle.
        shadowOf(wifi).setScanResults(Arrays.asList(scan("weak", "02:00:00:00:00:02", -80),
                scan("home", "02:00:00:00:00:01", -40), scan("strong", "02:00:00:00:00:03", -50)));

        List<String> seen = new ArrayList<>();
        // Expected result: the connected network comes first, reporting its link speed 72 as the
        // level rather than its scan value -40, and is not repeated. The rest follow strongest
        // first: -50 before -80.
        for (WifiInfo info : LocationManager.getInstance().getWifiScanResult()) {
            seen.add(info.getName() + " " + info.getLevel() + " " + info.isConnected());
        }
        assertEquals(Arrays.asList("home 72 true", "strong -50 false", "weak -80 false"), seen);
    }

    // L4
    @Test
    public void cellsAreReadFromTheRadio() {
        TelephonyManager telephony = (TelephonyManager) sApp.getSystemService(Context.TELEPHONY_SERVICE);
        // One LTE and one GSM cell with known identities.
        shadowOf(telephony).setAllCellInfo(Arrays.asList(
                CellInfoLteBuilder.newBuilder().setCellIdentity(CellIdentityLteBuilder.newBuilder()
                        .setMcc("460").setMnc("01").setTac(4660).setCi(1234567).build()).build(),
                CellInfoGsmBuilder.newBuilder().setCellIdentity(CellIdentityGsmBuilder.newBuilder()
                        .setMcc("460").setMnc("00").setLac(10).setCid(20).build()).build()));
        // The expected text shows the mnc "01" printed as 1, and the LTE tac and ci printed under
        // the names lac and cid.
        assertEquals("[[LTE]mcc=460,mnc=1,lac=4660,cid=1234567, [GSM]mcc=460,mnc=0,lac=10,cid=20]",
                LocationManager.getInstance().getAllCellData().toString());
    }
}
