/*
 * Builds and caches one ampersand-joined key=value string that describes the app and the device:
 * fixed markers, package and version from ContextHolder, channel ids, model, device and brand
 * names, screen size, OS release, API level, country and language. getQUA builds it on first use
 * through generateQUA, which adds each pair with appendInfo. resetQUA drops the cache, so the next
 * call rebuilds it from current values. The result starts with "QV=3" and has no leading
 * ampersand, e.g. "QV=3&PL=ADR&PR=PHX&...".
 */
package com.teltatra.basicinfo.qua;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.WindowManager;

import com.teltatra.basicinfo.channel.ChannelInfo;
import com.teltatra.basicinfo.locale.LocaleInfoManager;
import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.utils.sys.DeviceUtils;

public class QUAInfo {

    /**
     * Cached result; null or empty means it has not been built yet.
     */
    private static String sQUA;

    /**
     * 获取QUA
     */
    public static String getQUA() {
        // 缓存QUA
        if (!TextUtils.isEmpty(sQUA)) {
            return sQUA;
        }
        // The assignment inside the return stores the fresh string and returns it in one step; it
        // stays cached until resetQUA.
        return sQUA = generateQUA();
    }

    /**
     * 重置QUA
     */
    public static void resetQUA() {
        // Call this after version, channel or locale data changes so the next getQUA picks up the
        // new values.
        sQUA = null;
    }

    /**
     * 生成QUA
     */
    private static String generateQUA() {
        StringBuilder stringBuilder = new StringBuilder();

        // QV=3
        stringBuilder.append("QV");
        stringBuilder.append("=");
        stringBuilder.append("3");

        // PL=ADR
        appendInfo(stringBuilder, "PL", "ADR");

        // PR=PHX
        appendInfo(stringBuilder, "PR", "PHX");

        // PP=com.XXX.3proxy
        appendInfo(stringBuilder, "PP", ContextHolder.getPackageName());

        // PPVN=1.2.3.4
        appendInfo(stringBuilder, "PPVN", ContextHolder.getVersionName());

        // PPVC=1
        appendInfo(stringBuilder, "PPVC", ContextHolder.getVersionCode() + "");

        // CO=SYS
        appendInfo(stringBuilder, "CO", "SYS");

        // CHID=001
        String chid = ChannelInfo.getCurrentChannel();
        // A null or empty channel id is sent as "0", so the CHID pair is always present; ACID
        // below follows the same rule.
        if (TextUtils.isEmpty(chid)) {
            chid = "0";
        }
        appendInfo(stringBuilder, "CHID", chid);

        // ACID=001
        String acid = ChannelInfo.getActiveChannel();
        if (TextUtils.isEmpty(acid)) {
            acid = "0";
        }
        appendInfo(stringBuilder, "ACID", acid);

        // MO=Android SDK built for x86
        String modelName = getModelName();
        if (!TextUtils.isEmpty(modelName)) {
            appendInfo(stringBuilder, "MO", modelName);
        }

        // DN=generic_x86
        String devicesName = getDevicesName();
        if (!TextUtils.isEmpty(devicesName)) {
            appendInfo(stringBuilder, "DN", devicesName);
        }

        // BN=HUAWEI
        String brandName = getBrandName();
        if (!TextUtils.isEmpty(brandName)) {
            appendInfo(stringBuilder, "BN", brandName);
        }

        // RL=1200*720
        appendInfo(stringBuilder, "RL", getDeviceWidth() + "*" + getDeviceHeight());

        // OS=4.0.4
        String os = getOSVersion();
        if (!TextUtils.isEmpty(os)) {
            appendInfo(stringBuilder, "OS", os);
        }

        // API=23
        appendInfo(stringBuilder, "API", Build.VERSION.SDK_INT + "");

        // CTRY=cn
        appendInfo(stringBuilder, "CTRY", LocaleInfoManager.getInstance().getCountryCode());

        // LNG=zh
        appendInfo(stringBuilder, "LNG", LocaleInfoManager.getInstance().getLanguageCode());

        return stringBuilder.toString();
    }

    /**
     * 拼接QUA字段
     */
    private static void appendInfo(StringBuilder stringBuilder, String key, String value) {

        if (stringBuilder == null) {
            return;
        }

        if (TextUtils.isEmpty(key)) {
            return;
        }

        // A null value still writes the key with an empty value, e.g. "&LNG=", while a null
        // builder or an empty key writes nothing at all.
        stringBuilder.append("&");
        stringBuilder.append(key);
        stringBuilder.append("=");
        stringBuilder.append(value == null ? "" : value);
    }

    private static String getModelName() {
        // The character class strips spaces, '|', '/', '_' and '&', so "Pixel 7/Pro" becomes
        // "Pixel7Pro" and none of these characters can appear inside the value. The result is then
        // wrapped in one space on each side before formatString.
        return formatString(" " + Build.MODEL.replaceAll("[ |\\/|\\_|\\&|\\|]", "") + " ");
    }

    private static String getDevicesName() {
        return formatString(" " + Build.DEVICE.replaceAll("[ |\\/|\\_|\\&|\\|]", "") + " ");
    }

    private static String getBrandName() {
        String brandName = DeviceUtils.getBrand();
        if (TextUtils.isEmpty(brandName)) {
            return "";
        }
        return formatString(" " + brandName.replaceAll("[ |\\/|\\_|\\&|\\|]", "") + " ");
    }

    private static String getOSVersion() {
        return formatString(Build.VERSION.RELEASE);
    }

    private static String formatString(String value) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }

        try {
            // Re-reads the UTF-8 bytes as ISO8859-1, so each non-ASCII character becomes two or
            // more single-byte characters while ASCII text is unchanged. On any encoding error the
            // input is returned as is.
            value = new String(value.getBytes("UTF-8"), "ISO8859-1");
        } catch (Exception e) {
            return value;
        }

        return value;
    }

    private static int getDeviceWidth() {
        try {
            WindowManager wm = (WindowManager) ContextHolder.getAppContext().getSystemService(
                    Context.WINDOW_SERVICE);
            // Reads the default display through the application context; any failure, including a
            // null context from ContextHolder, yields 0.
            return wm.getDefaultDisplay().getWidth();
        } catch (Exception e) {
            return 0;
        }
    }

    private static int getDeviceHeight() {
        try {
            WindowManager wm = (WindowManager) ContextHolder.getAppContext().getSystemService(
                    Context.WINDOW_SERVICE);
            return wm.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            return 0;
        }
    }
}
