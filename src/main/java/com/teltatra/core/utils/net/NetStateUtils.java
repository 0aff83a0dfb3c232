/*
 * Finds the device's active network and sorts it into Wi-Fi, 2G, 3G, 4G or unknown, using the
 * NetworkInfo type and subtype. Each lookup through getActiveNetworkInfo(Context, boolean) stores
 * its result in sNetworkInfoCache. The first lookup with a non-null context also registers
 * ConnectivityReceiver, which then refreshes the same cache on a background thread whenever
 * connectivity changes. The public getters pass a boolean that, when true, lets them reuse that
 * cache instead of querying the system. The mode is picked by trying is2GMode, is3GMode, is4GMode
 * and isOnWifi in that order.
 */
package com.teltatra.core.utils.net;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.state.CVBroadcastManager;
import com.teltatra.core.state.CVBroadcastReceiver;
import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.teltatra.core.utils.LogUtils;

public class NetStateUtils {
    /**
     * Values returned by getNetworkMode and stored in NetStateInfo.type. 0 also covers a null
     * NetworkInfo and any connection type that is neither Wi-Fi nor mobile.
     */
    public static final int NETWORK_MODE_UNKNOWN = 0;
    public static final int NETWORK_MODE_WIFI = 1;
    public static final int NETWORK_MODE_2G = 2;
    public static final int NETWORK_MODE_3G = 3;
    public static final int NETWORK_MODE_4G = 4;

    /**
     * Compared against NetworkInfo.getSubtype() in the mode tests, and equal to the platform's
     * mobile subtype codes. Codes that no switch names, such as UMTS 3 or HSPAP 15, fall to the
     * default branch of is3GMode.
     */
    static final int NETWORK_TYPE_UNKNOWN = 0;
    static final int NETWORK_TYPE_GPRS = 1;
    static final int NETWORK_TYPE_EDGE = 2;
    static final int NETWORK_TYPE_UMTS = 3;
    static final int NETWORK_TYPE_CDMA = 4;
    static final int NETWORK_TYPE_EVDO_0 = 5;
    static final int NETWORK_TYPE_EVDO_A = 6;
    static final int NETWORK_TYPE_1xRTT = 7;
    static final int NETWORK_TYPE_HSDPA = 8;
    static final int NETWORK_TYPE_HSUPA = 9;
    static final int NETWORK_TYPE_HSPA = 10;

    static final int NETWORK_TYPE_IDEN = 11;
    static final int NETWORK_TYPE_EVDO_B = 12;
    static final int NETWORK_TYPE_LTE = 13;
    static final int NETWORK_TYPE_EHRPD = 14;
    static final int NETWORK_TYPE_HSPAP = 15;

    /**
     * Filled lazily by getConnectivityManager and reused afterwards.
     */
    private static ConnectivityManager sConnectivityManager;

    /**
     * One receiver instance; sHasRegisterReceiver guards its single registration in
     * getActiveNetworkInfo.
     */
    private static ConnectivityReceiver sConnectivityReceiver = new ConnectivityReceiver();
    static boolean sHasRegisterReceiver;

    /**
     * Last NetworkInfo seen, written by both getActiveNetworkInfo and the receiver's background
     * task. A cached null means there was no active network or the query failed.
     */
    static NetworkInfo sNetworkInfoCache;
    /**
     * Tells a cached null apart from "never looked up". The private lookup sets it even when no
     * manager was available, but not when the query throws.
     */
    static boolean sHasGetNetworkInfo;

    static class ConnectivityReceiver extends CVBroadcastReceiver{
        @Override
        public void onReceive(Intent intent) {
            // Skips broadcasts when there is no app context to resolve the manager, or when the
            // action is not a connectivity change.
            if (ContextHolder.getAppContext() == null || intent == null
                    || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                return;
            }

            // The system query runs off the receiving thread. Its result replaces the cache even
            // when it is null; an exception stores null and does not set the flag itself.
            CVExecutorSupplier.forBackgroundTasks().execute(new Runnable() {
                @Override
                public void run() {
                    NetworkInfo networkInfo = null;
                    ConnectivityManager cm = getConnectivityManager(ContextHolder.getAppContext());
                    if (cm != null) {
                        try {
                            networkInfo = cm.getActiveNetworkInfo();
                            sHasGetNetworkInfo = true;
                        } catch (Exception e) {
                        }
                    }
                    sNetworkInfoCache = networkInfo;
                }
            });
        }

        @Override
        public boolean needInitialStickyBroadcast() {
            return true;
        }
    }




    /**
     * Skips the cache, because the one-argument overload passes false. Returns true only when an
     * active network exists and reports itself connected.
     */
    public static boolean isNetworkAble(Context context) {
        NetworkInfo info = NetStateUtils.getActiveNetworkInfo(context);
        return (info != null && info.isConnected());
    }

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        return getActiveNetworkInfo(context, false);
    }

    public static int getNetworkMode(Context context) {
        return getNetworkMode(context, false);
    }

    /**
     * Example: a mobile network with subtype 13 fails is2GMode, fails is3GMode (which excludes
     * LTE) and passes is4GMode, giving 4. Subtype 3, or any mobile subtype listed nowhere
     * (including 0), gives 3. A connection that is neither mobile nor Wi-Fi stays 0.
     */
    public static int getNetworkMode(Context context, boolean isIgnoreCache) {
        int resultNetworkMode = NETWORK_MODE_UNKNOWN;
        // When isIgnoreCache is true and a lookup has already completed, the cached NetworkInfo is
        // classified instead of a fresh one.
        NetworkInfo info = getActiveNetworkInfo(context, isIgnoreCache);
        if (info == null) {
            return resultNetworkMode;
        }

        if (is2GMode(info)) {
            resultNetworkMode = NETWORK_MODE_2G;
        } else if (is3GMode(info)) {
            resultNetworkMode = NETWORK_MODE_3G;
        } else if (is4GMode(info)) {
            resultNetworkMode = NETWORK_MODE_4G;
        } else if (isOnWifi(info)) {
            resultNetworkMode = NETWORK_MODE_WIFI;
        }

        return resultNetworkMode;
    }

    public static NetStateInfo getNetworkStateInfo(Context context) {
        return getNetworkStateInfo(context, false);
    }

    /**
     * Uses the same mode order as getNetworkMode. subType is -1 when there is no active network;
     * otherwise it is the NetworkInfo object's hashCode(), not its getSubtype() value.
     */
    public static NetStateInfo getNetworkStateInfo(Context context, boolean isIgnoreCache) {
        NetworkInfo info = getActiveNetworkInfo(context, isIgnoreCache);
        NetStateInfo stateInfo = new NetStateInfo();

        if (info == null) {
            stateInfo.type = NETWORK_MODE_UNKNOWN;
            stateInfo.subType = -1;
        } else {
            if (is2GMode(info)) {
                stateInfo.type = NETWORK_MODE_2G;
                stateInfo.subType = info.hashCode();
            } else if (is3GMode(info)) {
                stateInfo.type = NETWORK_MODE_3G;
                stateInfo.subType = info.hashCode();
            } else if (is4GMode(info)) {
                stateInfo.type = NETWORK_MODE_4G;
                stateInfo.subType = info.hashCode();
            } else if (isOnWifi(info)) {
                stateInfo.type = NETWORK_MODE_WIFI;
                stateInfo.subType = info.hashCode();
            } else {
                stateInfo.type = NETWORK_MODE_UNKNOWN;
                stateInfo.subType = info.hashCode();
            }

        }

        return stateInfo;
    }

    /**
     * Returns the cached value, possibly null, only when isIgnoreCache is true and an earlier
     * lookup completed. Otherwise it queries the manager and overwrites the cache.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context, boolean isIgnoreCache) {
        NetworkInfo networkInfo = null;
        ConnectivityManager cm = null;
        if(isIgnoreCache && sHasGetNetworkInfo){
            return sNetworkInfoCache;
        }

        // A null context returns before the cache or the receiver registration is touched.
        if(context == null)
            return null;

        try {
            cm = getConnectivityManager(context);
            if (cm != null) {
                networkInfo = cm.getActiveNetworkInfo();
            }
            // Set even when the manager is null, so a later cached read gives null without asking
            // again. A thrown query skips this line.
            sHasGetNetworkInfo = true;
        } catch (Throwable e) {
            LogUtils.printStackTrace(e);
        }
        // Also runs after a failure, storing null.
        sNetworkInfoCache = networkInfo;


        // Runs on the first call that passes the null-context check, whatever the query's outcome.
        // Later connectivity broadcasts can then reach the receiver and refresh the cache.
        if(!sHasRegisterReceiver) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            CVBroadcastManager.getInstance().registerReceiver(sConnectivityReceiver, intentFilter);
            sHasRegisterReceiver = true;
        }


        return networkInfo;
    }

    /**
     * Double-checked lazy setup. The unlocked read serves the common path, and the lock on
     * ConnectivityManager.class makes concurrent first callers fetch the service once. The service
     * comes from the application context. A failure returns null and leaves the field null, so the
     * next call tries again.
     */
    public static ConnectivityManager getConnectivityManager(Context context) {
        if(sConnectivityManager != null){
            return  sConnectivityManager;
        }

        synchronized (ConnectivityManager.class){
            if(sConnectivityManager == null){
                try {
                    sConnectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                } catch (Throwable e) {
                    LogUtils.printStackTrace(e);
                    return null;
                }
            }
        }


        return sConnectivityManager;
    }


    private static boolean isOnWifi(NetworkInfo activeNetworkInfo) {
        return activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * CDMA, EDGE, GPRS, IDEN and 1xRTT count as 2G. Wi-Fi and other non-mobile types give false.
     */
    private static boolean is2GMode(NetworkInfo activeNetworkInfo) {
        if (activeNetworkInfo == null)
            return false;

        if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
            return false;

        if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            switch (activeNetworkInfo.getSubtype()) {
            case NETWORK_TYPE_CDMA:
            case NETWORK_TYPE_EDGE:
            case NETWORK_TYPE_GPRS:
            case NETWORK_TYPE_IDEN:
            case NETWORK_TYPE_1xRTT:
                return true;
            default:
                break;
            }
        }

        return false;
    }

    /**
     * Any mobile subtype outside the 2G list and LTE gives true, so unlisted and unknown subtypes
     * are reported as 3G.
     */
    private static boolean is3GMode(NetworkInfo activeNetworkInfo) {
        if (activeNetworkInfo == null)
            return false;

        if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
            return false;

        if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            switch (activeNetworkInfo.getSubtype()) {
                case NETWORK_TYPE_CDMA:
                case NETWORK_TYPE_EDGE:
                case NETWORK_TYPE_GPRS:
                case NETWORK_TYPE_IDEN:
                case NETWORK_TYPE_1xRTT:
                case NETWORK_TYPE_LTE:
                    return false;
                default:
                    return true;
            }
        }

        return false;
    }

    /**
     * Only the LTE subtype counts as 4G.
     */
    private static boolean is4GMode(NetworkInfo activeNetworkInfo) {
        if (activeNetworkInfo == null)
            return false;

        if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
            return false;

        if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            switch (activeNetworkInfo.getSubtype()) {
            case NETWORK_TYPE_LTE:
                return true;
            default:
                return false;
            }
        }

        return false;
    }

    /**
     * 当前网络环境的状态
     */
    public static class NetStateInfo {
        public int type;
        public int subType;
    }
}
