/*
 * Process-wide singleton that gets the device location from the platform location service and
 * lists nearby Wi-Fi access points. A single-update request queues its callback under
 * mLocationLock. The first caller of a round starts GPS and network single updates on a background
 * task and arms a timeout on the main-thread handler; later callers only join the queue. A usable
 * fix, both providers failing, or the timeout runs onLocationCompleted, which drops both
 * listeners, stores the fix in preferences and notifies every queued callback. While the app is in
 * background, the location and Wi-Fi calls answer only from the stored fix or the cached scan
 * list.
 */
package com.teltatra.lbs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.sp.CVSharedPreferences;
import com.teltatra.core.state.AppStateManager;
import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.teltatra.lbs.cellwifimac.CellWifiMacUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class LocationManager implements Handler.Callback {

    /**
     * Preferences file and key under which the last fix is saved as LocationInfo.toString() text,
     * read back by getLastLocation.
     */
    static final String LBS_SP = "lbs_spf";
    static final String SP_KEY_LAST_LOCATION_INFO = "phx_last_location_info";

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile LocationManager mInstance;
    /**
     * Guards mLocationCallbacks and mLocationing, so a new request and a completing round cannot
     * interleave their checks and updates of the queue.
     */
    final Object mLocationLock = new Object();

    /**
     * Handler message that ends a round as a timeout; onLocationCompleted removes it first thing.
     */
    static final int MSG_CODE_LOCATION_TIMEOUT = 100;
    /**
     * In milliseconds, that is 10 seconds, passed to sendEmptyMessageDelayed.
     */
    static final int DEFAULT_LOCATION_TIMEOUT = 10 * 1000;
    /**
     * 60 seconds in milliseconds; a Wi-Fi read younger than this, measured with elapsedRealtime,
     * is served from the cache.
     */
    private static final long GET_WIFI_TIME_SPAN = 60 * 1000;

    private android.location.LocationManager mLocationManager;
    /**
     * Bound to the main looper with this object as its callback, so the timeout is handled in
     * handleMessage on the main thread.
     */
    Handler mHandler;
    Context mContext = null;
    /**
     * True from the first queued request until onLocationCompleted resets it; while it is true,
     * new requests only join the queue.
     */
    boolean mLocationing = false;
    /**
     * Each flag is true while that provider's single update is outstanding. A listener that gets
     * an unusable fix ends the round only if the other provider is no longer pending.
     */
    boolean mGPSLocationing = false;
    boolean mLBSLocationing = false;

    private LocationListener mGPSLocationListener;
    private LocationListener mLBSLocationListener;
    private final CVSharedPreferences mSharedPreferences;

    /**
     * Created lazily by the first request; holds the callers waiting for the current round.
     */
    ArrayList<LocationCallback> mLocationCallbacks;

    /**
     * elapsedRealtime of the last Wi-Fi read that updated the cache; 0 until the first one.
     */
    private long mLastGetWifiDataTime = 0;
    /**
     * Last Wi-Fi result, also used as its own lock whenever it is copied or replaced.
     */
    List<WifiInfo> mWifiList;

    public interface LocationCallback {
        /**
         * Receives the round's LocationInfo, or null when no usable fix arrived. In background it
         * receives the stored fix, which may also be null.
         */
        void onLocationCompleted(LocationInfo locationInfo);
    }

    private LocationManager(Context context) {
        mContext = context;
        // The location service comes from the ContextHolder app context, while preferences use the
        // given context; the handler and the empty Wi-Fi cache are ready before any request.
        mLocationManager = (android.location.LocationManager) ContextHolder.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        mHandler = new Handler(Looper.getMainLooper(), this);
        mSharedPreferences =
                CVSharedPreferences.buildMMKVPreferences(context, LBS_SP);
        mWifiList = new ArrayList<WifiInfo>();
    }

    public static LocationManager getInstance() {
        // The unlocked check skips synchronization once the instance exists; the locked check
        // stops two threads that both saw null from building two instances.
        if (mInstance == null) {
            synchronized (LocationManager.class) {
                if (mInstance == null) mInstance = new LocationManager(ContextHolder.getAppContext());
            }
        }
        return mInstance;
    }

    /** 获取cell信息，不一定所有信息都能获取到 */
    public List<CellData> getAllCellData() {
        return CellWifiMacUtils.getAllCellData();
    }
    
    /**
     * 获取一次位置，超时时间10秒，无缓存
     * 
     * @param callback
     *            结果回调
     */
    public void requestSingleUpdate(LocationCallback callback) {
        requestSingleUpdate(DEFAULT_LOCATION_TIMEOUT, callback);
    }
    
    /**
     * 获取一次位置，无缓存
     * 
     * @param timeout
     *            超时时间
     * @param callback
     *            结果回调
     */
    public void requestSingleUpdate(final int timeout, LocationCallback callback) {
        // A null callback is ignored and no lookup starts.
        if (callback == null) return;
        // In background no provider is queried. The callback runs at once on the caller's thread
        // with the stored fix, or with null if none is stored or it fails to parse.
        if (!AppStateManager.getInstance().isForeground()) {
            callback.onLocationCompleted(getLastLocation());
            return;
        }

        synchronized (mLocationLock) {
            if (mLocationCallbacks == null) mLocationCallbacks = new ArrayList<LocationCallback>();
            mLocationCallbacks.add(callback);
            // Only the caller that switches mLocationing from false to true goes on to start
            // providers; the others return after queueing and are served by the running round.
            if (mLocationing) return;
            mLocationing = true;
        }

        CVExecutorSupplier.forBackgroundTasks().execute(new Runnable() {
            @Override
            public void run() {
                boolean ret = requestGPSLocation();
                // Uses |= rather than || so the network request starts even when GPS already
                // started; ret is true if either one started.
                ret |= requestLBSLocation();
                if (ret) {
                    // The timeout is armed only when at least one provider started; otherwise the
                    // round ends at once with null.
                    mHandler.sendEmptyMessageDelayed(MSG_CODE_LOCATION_TIMEOUT, timeout);
                    return;
                }

                onLocationCompleted(null);
            }
        });
    }

    /**
     * 获取一个缓存位置，可能是之前的某一次定位数据
     */
    public LocationInfo getLastBestLocation() {
        // Integer.MAX_VALUE ms is about 24.8 days, so nearly any past fix qualifies.
        return getLastBestLocation(Integer.MAX_VALUE);
    }

    /**
     * 获取一个缓存位置，可能是之前的某一次定位数据
     * 
     * @param maxTime
     *            可缓存定位数据时间（从此刻到定位时刻的时间间隔）
     */
    public LocationInfo getLastBestLocation(int maxTime) {
        // In background, or without a location service, the stored fix is returned instead of
        // querying providers.
        if (!AppStateManager.getInstance().isForeground()) return getLastLocation();
        if (mLocationManager == null) return getLastLocation();

        // The age limit starts at maxTime and drops to the age of each better fix, so the loop
        // keeps the most recent fix younger than maxTime. With maxTime 60000 and fixes aged 30000
        // and 5000 ms, the 5000 ms fix is kept; one aged 90000 ms is never taken.
        long bestTime = maxTime;

        Location bestLocation = null;
        List<String> matchingProviders = mLocationManager.getAllProviders();
        // Unlike the early exits above, this path returns null rather than the stored fix.
        if (matchingProviders == null) return null;

        Iterator<String> iter = matchingProviders.iterator();

        while (iter.hasNext()) {

            try {
                String provider = iter.next();
                // GPS also needs fine permission; every provider, GPS included, needs coarse or
                // fine location through checkLBSLocationPermission.
                if (TextUtils.equals(provider, android.location.LocationManager.GPS_PROVIDER)) {
                    if (!checkGPSLocationPermission()) continue;
                }

                if (!checkLBSLocationPermission()) continue;

                Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null) {
                    long t = location.getTime();
                    long deltaMs = System.currentTimeMillis() - t;
                    // deltaMs > 0 skips any fix stamped at or after the current wall-clock time.
                    if (deltaMs > 0 && deltaMs < bestTime) {
                        bestTime = deltaMs;
                        bestLocation = location;
                    }
                }
            } catch (Throwable e) {}
        }

        if (bestLocation != null) {
            LocationInfo locationInfo = new LocationInfo(bestLocation);
            // A found fix replaces the stored one, so later background calls see it.
            mSharedPreferences.setString(SP_KEY_LAST_LOCATION_INFO, locationInfo.toString());
            return locationInfo;
        }
        return null;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The timeout ends the round with null for every queued callback. Returning false lets the
        // Handler fall through to its own handleMessage, which does nothing for a plain Handler.
        if (msg.what == MSG_CODE_LOCATION_TIMEOUT) {
            onLocationCompleted(null);
        }
        return false;
    }

    private boolean requestGPSLocation() {
        try {
            // Reset first, so a disabled provider or a missing permission leaves it false. The
            // network listener can then end the round on an unusable fix instead of waiting for
            // GPS.
            mGPSLocationing = false;
            if (!mLocationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) return false;

            if (!checkGPSLocationPermission()) return false;

            mGPSLocationing = true;
            // The fix is delivered on the main looper to a listener that is reused within the
            // round.
            mLocationManager.requestSingleUpdate(android.location.LocationManager.GPS_PROVIDER, getGPSLocationListener(),
                    Looper.getMainLooper());
            return true;
        } catch (Throwable e) {}

        return false;
    }

    private LocationListener getGPSLocationListener() {
        // Created lazily and set to null in onLocationCompleted after it is removed, so each round
        // registers a fresh listener.
        if (mGPSLocationListener == null) {
            mGPSLocationListener = new LocationListener() {

                @Override
                public void onLocationChanged(Location location) {
                    mGPSLocationing = false;
                    // A null fix, or one with latitude or longitude exactly 0, is unusable. It
                    // ends the round with null only when the network request is not still pending;
                    // otherwise that request decides. A usable fix ends the round at once, even
                    // while the network request is pending.
                    if (location == null || location.getLatitude() == 0 || location.getLongitude() == 0) {
                        if (!mLBSLocationing) onLocationCompleted(null);
                        return;
                    }
                    onLocationCompleted(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {}

                @Override
                public void onProviderEnabled(String provider) {}

                @Override
                public void onProviderDisabled(String provider) {}
            };
        }
        return mGPSLocationListener;
    }

    private boolean requestLBSLocation() {
        try {
            // Reset first for the same reason as mGPSLocationing: it lets the GPS listener end the
            // round when this provider was never started.
            mLBSLocationing = false;
            if (!mLocationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)) return false;

            if (!checkLBSLocationPermission()) return false;

            mLBSLocationing = true;

            mLocationManager.requestSingleUpdate(android.location.LocationManager.NETWORK_PROVIDER, getLBSLocationListener(),
                    Looper.getMainLooper());
            return true;
        } catch (Throwable e) {}
        return false;
    }

    private LocationListener getLBSLocationListener() {
        if (mLBSLocationListener == null) {
            mLBSLocationListener = new LocationListener() {

                @Override
                public void onLocationChanged(Location location) {
                    mLBSLocationing = false;
                    // Mirror of the GPS listener: an unusable fix ends the round with null only
                    // when GPS is not still pending.
                    if (location == null || location.getLatitude() == 0 || location.getLongitude() == 0) {
                        if (!mGPSLocationing) onLocationCompleted(null);
                        return;
                    }
                    onLocationCompleted(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {}

                @Override
                public void onProviderEnabled(String provider) {}

                @Override
                public void onProviderDisabled(String provider) {}
            };
        }
        return mLBSLocationListener;
    }

    private void onLocationCompleted(final Location location) {
        // Cancelling the pending timeout first keeps it from firing another completion later for
        // this finished round.
        mHandler.removeMessages(MSG_CODE_LOCATION_TIMEOUT);

        // Listener removal, state reset and callbacks run on a background task, not on the main
        // looper where listeners and the timeout call in.
        CVExecutorSupplier.forBackgroundTasks().execute(new Runnable() {
            @Override
            public void run() {
                if (mLocationManager != null) {
                    try {
                        if (mGPSLocationListener != null) {
                            mLocationManager.removeUpdates(mGPSLocationListener);
                            // Setting these to null makes the getters build new listeners for the
                            // next round.
                            mGPSLocationListener = null;
                        }
                        if (mLBSLocationListener != null) {
                            mLocationManager.removeUpdates(mLBSLocationListener);
                            mLBSLocationListener = null;
                        }
                    } catch (Throwable e) {}
                }

                synchronized (mLocationLock) {
                    // The flags are reset under the lock, so a request blocked on the lock during
                    // delivery finds mLocationing false and starts a new round instead of joining
                    // this finished one.
                    mGPSLocationing = false;
                    mLBSLocationing = false;
                    mLocationing = false;

                    LocationInfo res = null;
                    if (location != null) {
                        res = new LocationInfo(location);
                        // The fix is stored before callbacks run, so a callback that reads the
                        // last location sees this one.
                        mSharedPreferences.setString(SP_KEY_LAST_LOCATION_INFO, res.toString());
                    }
                    // Callbacks run on a background thread. One that throws does not stop the
                    // others from being notified. The list is emptied first, so a callback that
                    // requests again is queued for the next round, not notified by this one.
                    List<LocationCallback> callbacks = new ArrayList<LocationCallback>(mLocationCallbacks);
                    mLocationCallbacks.clear();
                    for (LocationCallback cb : callbacks) {
                        try {
                            cb.onLocationCompleted(res);
                        } catch (Throwable e) {}
                    }
                }
            }
        });
    }

    private boolean checkLBSLocationPermission() {
        // Below Android 6.0 (API 23) permissions are granted at install, so there is no runtime
        // check. Either coarse or fine location is enough here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        boolean permissionAllowed = false;

        if (ContextHolder.getAppContext().checkSelfPermission(
                android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            permissionAllowed = true;

        if (ContextHolder.getAppContext().checkSelfPermission(
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            permissionAllowed = true;

        return permissionAllowed;
    }

    private boolean checkGPSLocationPermission() {
        // Only fine location qualifies for GPS; coarse alone gives false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        if (ContextHolder.getAppContext().checkSelfPermission(
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return false;

        return true;
    }

    private LocationInfo getLastLocation() {
        // Rebuilds the fix from the stored text. Empty or missing text gives null, and text that
        // LocationInfo cannot parse gives null after its stack trace is printed.
        String s = mSharedPreferences.getString(SP_KEY_LAST_LOCATION_INFO, "");
        if (TextUtils.isEmpty(s)) return null;
        try {
            return new LocationInfo(s);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /** 获取WIFI信息，需要WIFI打开 */
    public ArrayList<WifiInfo> getWifiScanResult() {
        // Each call returns a new list, so callers can change it without touching the cache.
        ArrayList<WifiInfo> ret = new ArrayList<WifiInfo>();
        // Background calls never read Wi-Fi; they return a copy of the cache at any age, possibly
        // empty.
        if (!AppStateManager.getInstance().isForeground()) {
            if (mWifiList.size() > 0) {
                synchronized (mWifiList) {
                    ret.addAll(mWifiList);
                }
            }
            return ret;
        }

        // 如果60秒以内请求过，用上次的扫描结果即可
        long thisTime = SystemClock.elapsedRealtime();
        // Example: last read at 100000 ms, now 130000 ms, a gap of 30000 below 60000, so the cache
        // is copied. An empty cache always forces a new read.
        if (mWifiList.size() > 0 && thisTime - mLastGetWifiDataTime < GET_WIFI_TIME_SPAN) {
            synchronized (mWifiList) {
                ret.addAll(mWifiList);
            }
            return ret;
        }

        WifiInfo myWifiInfo = null;
        List<ScanResult> wifiList = null;

        WifiManager wifiManager = (WifiManager) ContextHolder.getAppContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            try {
                int state = wifiManager.getWifiState();
                // If Wi-Fi is not fully enabled, or reading its state or results throws, the empty
                // list is returned and the cache and its timestamp stay unchanged.
                if (state != WifiManager.WIFI_STATE_ENABLED) return ret;

                wifiList = wifiManager.getScanResults();
            } catch (Exception e) {
                return ret;
            }

            // get connected wifi info
            try {
                android.net.wifi.WifiInfo info = wifiManager.getConnectionInfo();
                String name = info.getSSID();
                // Surrounding quotes are stripped only when text remains between them, so
                // "\"Home\"" becomes Home while "\"\"" stays as is. The connected entry keeps the
                // link speed in its level slot.
                if (null != name && name.startsWith("\"") && name.endsWith("\"") && name.length() > 2) {
                    name = name.substring(1, name.length() - 1);
                }
                myWifiInfo = new WifiInfo(name, info.getBSSID(), info.getLinkSpeed(), true);
            } catch (Exception ignored) {}

            // With no scan results the cache holds just the connected entry, or nothing if reading
            // it failed.
            if (wifiList == null) {
                synchronized (mWifiList) {
                    if (myWifiInfo != null) {
                        ret.add(myWifiInfo);
                    }

                    mWifiList.clear();
                    mWifiList.addAll(ret);
                    mLastGetWifiDataTime = SystemClock.elapsedRealtime();
                }
                return ret;
            }

            if (wifiList.size() > 0) {
                for (ScanResult scanResult : wifiList) {
                    if (null == scanResult) continue;

                    // A scan entry with the connected BSSID only supplies its SSID to the
                    // connected entry, so that network is not listed twice.
                    if (null != myWifiInfo && TextUtils.equals(myWifiInfo.getMac(), scanResult.BSSID)) {
                        myWifiInfo.setName(scanResult.SSID);
                        continue;
                    }

                    ret.add(new WifiInfo(scanResult.SSID, scanResult.BSSID, scanResult.level, false));
                }

                if (ret.size() > 0) {
                    try {
                        // Sorts strongest signal first; if the comparator throws, the scan order
                        // is kept.
                        Collections.sort(ret, new WifiInfo.BySigalLevelComparator());
                    } catch (Throwable t) {}
                }
            }

            if (null != myWifiInfo) {
                // The connected network is inserted at index 0 after sorting, so it leads whatever
                // its level value is.
                ret.add(0, myWifiInfo);
            }

            // Cache and timestamp are replaced together under the lock, so the 60-second window
            // counts from this read.
            synchronized (mWifiList) {
                mWifiList.clear();
                mWifiList.addAll(ret);
                mLastGetWifiDataTime = SystemClock.elapsedRealtime();
            }
        }
        return ret;
    }
}
