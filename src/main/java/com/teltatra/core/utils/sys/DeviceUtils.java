/*
 * Reads device identifiers, telephony country and operator codes, memory sizes and screen metrics.
 * It uses Android system services, /proc/meminfo and the app context held by ContextHolder.
 * Several getters keep their first result in static fields whose starting value, -1 or null, means
 * "not read yet". Failures are logged and replaced by an empty string or zero, and for some
 * getters that fallback is then kept too. The IMSI is the one value refreshed on a timer, and the
 * status bar height is kept only when it is positive.
 */
package com.teltatra.core.utils.sys;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.utils.LogUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;

public class DeviceUtils {

    /**
     * -1 means not read yet; getDensity fills it on first use.
     */
    private static float sDensity = -1;


    private static String mIMEI = null;
    private static String mIMSI = null;
    /**
     * Ten minutes, 1000 * 60 * 10 = 600000 ms: how long a non-empty IMSI is reused before being
     * read again.
     */
    private static final long GET_IMSI_TIME_SPAN = 1000 * 60 * 10;
    private static long mLastGetIMSITime = 0;


    /**
     * -1 means not read yet. After one attempt these hold the result, and a failed read leaves 0,
     * so a failure is never retried.
     */
    private static float ROMMemory = -1;
    private static int RAMMemory = -1;
    /**
     * Reused only while positive, so a 0 result makes the next call look it up again.
     */
    private static int statusBarHeight = -1;

    /**
     * null means not read yet. Once set, even to "", these values are returned from then on.
     */
    private static String ANDROID_ID, BRAND;
    private static String GOOGLE_AD_ID;

    /**
     * A null context stores "" for good, so a later call with a valid context still returns "".
     * The id is lower-cased; if reading it throws, the empty default is what gets stored.
     */
    public static String getAndroidId(Context context) {

        if (ANDROID_ID != null) {
            return ANDROID_ID;
        }

        String androidId = "";

        if (context == null) {
            ANDROID_ID = androidId;
        } else {
            String secureId = "";
            try {
                secureId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (null != secureId) {
                    androidId = secureId.toLowerCase();
                }
            } catch (Throwable e) {
                LogUtils.printStackTrace(e);
                androidId = secureId;
            }

            ANDROID_ID = androidId;
        }

        return ANDROID_ID;
    }



    public static String getBrand() {

        if (BRAND != null) {
            return BRAND;
        }

        String brand = "";

        try {
            brand = Build.BRAND;
        } catch (Throwable e) {
            LogUtils.printStackTrace(e);
        }

        BRAND = brand;
        return BRAND;
    }


    /**
     * The configuration's MNC is used when non-zero; 0 means it is unset, so the code falls back
     * to the telephony network operator string, which begins with the three-digit MCC. Converting
     * the int drops leading zeros, so an MNC of 01 comes back as "1". The context must be
     * non-null, because its resources are read before any check.
     */
    public static String getMNC(Context context) {
        String retMNC = "";
        int mnc = context.getResources().getConfiguration().mnc;

        if (mnc == 0) {
            TelephonyManager telephonyManager = getTelephonyManager(context);
            if (telephonyManager == null) {
                return retMNC;
            }
            try {
                String strNetworkOperator = telephonyManager.getNetworkOperator();
                if (TextUtils.isEmpty(strNetworkOperator)) {
                    retMNC = "";
                } else {
                    // Takes everything after the MCC, so "310260" gives "260". A string shorter
                    // than three characters throws, which is logged and leaves "".
                    retMNC = strNetworkOperator.substring(3);
                }
            } catch (Throwable e) {
                LogUtils.printStackTrace(e);
            }

        } else {
            retMNC = mnc + "";
        }
        return retMNC;
    }

    /**
     * Same fallback as getMNC, but keeps the first three characters, so "310260" gives "310". The
     * configuration comes from ContextHolder's app context, and the argument is used only for the
     * telephony fallback.
     */
    public static String getMCC(Context context) {
        String mcc = "";
        int mccInt = ContextHolder.getAppContext().getResources().getConfiguration().mcc;
        if (mccInt == 0) {
            TelephonyManager telephonyManager = getTelephonyManager(context);
            if (telephonyManager == null) {
                return mcc;
            }
            try {
                String strNetworkOperator = telephonyManager.getNetworkOperator();
                if (TextUtils.isEmpty(strNetworkOperator)) {
                    mcc = "";
                } else {
                    mcc = strNetworkOperator.substring(0, 3);
                }
            }  catch (Throwable e) {
                LogUtils.printStackTrace(e);
            }
        } else {
            mcc = mccInt + "";
        }
        return mcc;
    }



    public static String getSimCountryIso(Context context) {
        String countryIso = "";
        try {
            TelephonyManager telephonyManager = getTelephonyManager(context);
            if (telephonyManager != null) {
                countryIso = telephonyManager.getSimCountryIso(); // 取出SIM卡的国家代码
            }
        } catch (Throwable e) {
            LogUtils.printStackTrace(e);
        }
        return countryIso;
    }


    /**
     * Returns null instead of throwing when the context is null or the service lookup fails.
     * getMNC, getMCC and getSimCountryIso each check for that null.
     */
    private static TelephonyManager getTelephonyManager(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        } catch (Throwable e) {
            LogUtils.printStackTrace(e);
            return null;
        }
    }

    /**
     * 获取RAM内存大小(MB)
     */
    public static int getTotalRAMMemory() {
        // Example: for the line "MemTotal:        3809264 kB", the text after the label trims to
        // "3809264 kB". The part before "k" parses to 3809264, and integer division by 1024 gives
        // 3719. A MemTotal line without "k" stops the scan and leaves 0.
        if (RAMMemory != -1)
            return RAMMemory;

        int totalMemory = 0;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
            String line = "";
            while ((line = reader.readLine()) != null) {
                int index = line.indexOf("MemTotal:");
                if (-1 == index) {
                    continue;
                }

                index += "MemTotal:".length();
                String memTotal = line.substring(index).trim();
                if (TextUtils.isEmpty(memTotal) || !memTotal.contains("k")) {
                    break;
                }

                int indexForK = memTotal.indexOf("k");
                String memTotalExpectNum = memTotal.substring(0, indexForK).trim();
                int memTotalKb = Integer.parseInt(memTotalExpectNum);
                totalMemory = memTotalKb / 1024;
                break;
            }

        } catch (IOException e) {
            LogUtils.printStackTrace(e);
        } catch (Throwable t) {
            LogUtils.printStackTrace(t);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }
        }
        RAMMemory = totalMemory;
        return totalMemory;
    }

    /**
     * 获取ROM内存大小
     */
    public static float getROMMemory() {
        // The product is computed in long and divided with integer division before becoming a
        // float, giving megabytes. Example: 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes,
        // which yields 3906, not 3906.25.
        if (ROMMemory != -1)
            return ROMMemory;

        float romSize = 0;
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            long blockCount = stat.getBlockCount();
            long blockSize = stat.getBlockSize();
            romSize = (blockCount * blockSize / 1024 / 1024);
        } catch (Throwable e) {
            LogUtils.printStackTrace(e);
        }
        ROMMemory = romSize;
        return romSize;
    }

    /**
     * 获取设备型号
     *
     */
    public static String getDeviceName() {
        // The character class removes spaces, '|', '/', '_' and '&', and the result is padded with
        // one space on each side. "Pixel 7/Pro" becomes " Pixel7Pro ".
        return " " + android.os.Build.MODEL.replaceAll("[ |\\/|\\_|\\&|\\|]", "") + " ";
    }

    /**
     * Only a non-null id is stored. A missing manager, a null id or an exception returns "", and
     * the next call asks again.
     */
    public static String getIMEI() {
        if (mIMEI == null) {
            try {
                TelephonyManager telephonyManager = getTelephonyManager();
                if (telephonyManager == null) {
                    return "";
                }
                String imei = telephonyManager.getDeviceId();
                if (imei == null) {
                    return "";
                } else {
                    mIMEI = imei;
                }
            } catch (Exception e) {
                return "";
            }
        }
        return mIMEI;
    }

    /**
     * 获取用户移动网络号码标识
     *
     */
    public static String getIMSI() {
        // Reads again when the stored value is empty or older than GET_IMSI_TIME_SPAN. A missing
        // manager does not update the timestamp, and an empty or null result is read again on the
        // next call. So only a non-empty id is held for the full ten minutes.
        if (TextUtils.isEmpty(mIMSI) || System.currentTimeMillis() - mLastGetIMSITime > GET_IMSI_TIME_SPAN) {
            try {
                TelephonyManager telephonyManager = getTelephonyManager();
                if (telephonyManager == null) {
                    mIMSI = "";
                } else {
                    mIMSI = telephonyManager.getSubscriberId();
                    mLastGetIMSITime = System.currentTimeMillis();
                }
            } catch (Exception e) {
                mIMSI = "";
            }
        }

        // A null id is stored as it is, but callers receive "".
        if (mIMSI == null) {
            return "";
        }

        return mIMSI;
    }

    /**
     * Unlike the overload that takes a context, this one uses ContextHolder's app context and does
     * not catch a failing service lookup.
     */
    public static TelephonyManager getTelephonyManager() {
        Context context = ContextHolder.getAppContext();
        if (context != null) {
            return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return null;
    }

    /**
     * Returns "" when there is no Wi-Fi manager or no connection info, or when reading it throws.
     * The app context must be non-null.
     */
    public static String getMacAddressString() {
        String macAddress = "";
        WifiInfo wifiInfo = null;
        WifiManager wifiManager = (WifiManager) ContextHolder.getAppContext().getSystemService(Context.WIFI_SERVICE);
        try {
            wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        } catch (Throwable throwable) {
        }
        if (wifiInfo != null) {
            macAddress = wifiInfo.getMacAddress();
        }
        return macAddress;
    }

    /**
     * 获取设备制造商
     *
     */
    public static String getDeviceManufacturer() {
        String manufacturer = android.os.Build.MANUFACTURER;
        if (manufacturer == null) {
            manufacturer = "";
        } else {
            manufacturer = manufacturer.toLowerCase();
        }
        return manufacturer;
    }

    public static float getDensity() {
        // sDensity starts at -1, so the first call reads the default display's metrics and later
        // calls return the stored value.
        if (sDensity < 0) {
            WindowManager wm = (WindowManager)ContextHolder.getAppContext()
                    .getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            sDensity = metrics.density;
        }
        return sDensity;
    }

    /**
     * First reads the resource id from the static status_bar_height field of
     * com.android.internal.R$dimen by reflection and converts it to pixels. If that fails or gives
     * less than 1, it rounds the app's own "statebar_height" dimension instead. If that also
     * fails, the result is 0.
     */
    public static int getStatusBarHeightFromSystem() {
        if (statusBarHeight > 0)
            return statusBarHeight;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object o = c.newInstance();
            Field field = c.getField("status_bar_height");
            int resId = Integer.parseInt(field.get(o).toString());
            statusBarHeight = ContextHolder.getAppContext().getResources().getDimensionPixelSize(resId);
        } catch (Exception e) {
            statusBarHeight = -1;
            e.printStackTrace();
        }

        if (statusBarHeight < 1) {
            try {
                int resourceId = ContextHolder.getAppContext().getResources().getIdentifier("statebar_height",
                        "dimen", ContextHolder.getAppContext().getPackageName());
                statusBarHeight = Math.round(ContextHolder.getAppContext().getResources()
                        .getDimension(resourceId));
            } catch (Exception e) {
                statusBarHeight = 0;
            }
        }

        return statusBarHeight;
    }

    /**
     * Read from the app's display metrics on every call, with no caching.
     */
    public static int getWidth() {
        Context context = ContextHolder.getAppContext();
        DisplayMetrics metric = context.getResources().getDisplayMetrics();
        return metric.widthPixels;
    }

    public static int getHeight() {
        Context context = ContextHolder.getAppContext();
        DisplayMetrics metric = context.getResources().getDisplayMetrics();
        return metric.heightPixels;
    }

}
