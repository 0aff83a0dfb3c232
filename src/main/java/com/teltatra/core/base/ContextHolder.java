/*
 * Holds the process-wide application context plus package and version data. These are either set
 * through initAppContext and initVersionInfo or read lazily from the package manager. Each version
 * getter falls back to parseVersionFromSystem when its field is unset; that lookup runs at most
 * once and needs the context to be set first. Both init methods also pass the process name and
 * package name to EventEmiter once both are known.
 */
package com.teltatra.core.base;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.teltatra.core.state.AppStateManager;
import com.teltatra.core.utils.sys.ThreadUtils;
import com.tencent.common.manifest.EventEmiter;

public class ContextHolder {

    private static Context sAppContext;
    private static String sPackageName;
    private static String sMainVersionName;
    private static String sQUAVersion;
    /**
     * -1 marks an unset version code, and getVersionCode uses it to trigger the system lookup.
     */
    private static int sVersionCode = -1;
    private static String sVersionName;
    /**
     * Set before the lookup is attempted, so a failed lookup is not retried and the getters keep
     * returning -1 or null.
     */
    private static boolean sParseVersionFromSystem;

    public static void initAppContext(Context context) {
        sAppContext = context;
        if (context instanceof Application) {
            AppStateManager.getInstance().init((Application) context);
        }
        initEventEmiter();
    }

    public static void initVersionInfo(String packageName, int versionCode, String versionName) {
        sPackageName = packageName;
        sVersionCode = versionCode;
        sVersionName = versionName;
        String[] parts = versionName.split("\\.");
        if (parts == null || parts.length != 4) {
            throw new RuntimeException("VC illegal");
        }
        sMainVersionName = parts[0] + "." + parts[1];
        sQUAVersion = parts[0] + parts[1];
        initEventEmiter();
    }

    protected static void initEventEmiter() {
        try {
            // Errors here are swallowed, including getPackageName throwing when neither a package
            // name nor a context is set, so initialization does not fail on this step.
            String processName = ThreadUtils.getCurrentProcessName(sAppContext);
            String packageName = getPackageName();
            if (!TextUtils.isEmpty(processName) && !TextUtils.isEmpty(packageName)) {
                EventEmiter.setProcessInfo(processName, packageName);
            }
        } catch (Throwable e) {
        }
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    public static String getPackageName() {
        // An explicitly set package name wins over the context's own package name; the first
        // context lookup is cached here.
        if (sPackageName != null) {
            return sPackageName;
        }
        if (sAppContext == null) {
            throw new RuntimeException("sAppContext must be set before getPackageName");
        }
        sPackageName = sAppContext.getPackageName();
        return sPackageName;
    }

    public static int getVersionCode() {
        if (sVersionCode == -1) {
            parseVersionFromSystem();
        }
        return sVersionCode;
    }

    public static String getQUAVersion() {
        if (sQUAVersion == null) {
            parseVersionFromSystem();
        }
        return sQUAVersion;
    }

    public static String getVersionName() {
        if (sVersionName == null) {
            parseVersionFromSystem();
        }
        return sVersionName;
    }

    public static String getMainVersionName() {
        if (sMainVersionName == null) {
            parseVersionFromSystem();
        }
        return sMainVersionName;
    }

    private static void parseVersionFromSystem() {
        // Without a context there is nothing to query, and the flag stays false so a later call
        // can still try.
        if (sParseVersionFromSystem || sAppContext == null) {
            return;
        }
        sParseVersionFromSystem = true;

        try {
            PackageInfo pi = sAppContext.getPackageManager().getPackageInfo(getPackageName(), 0);
            sVersionCode = pi.versionCode;
            // The main and QUA versions take the first two parts, as in initVersionInfo; a name
            // with fewer parts is kept whole.
            String[] parts = pi.versionName == null ? new String[0] : pi.versionName.split("\\.");
            sQUAVersion = parts.length >= 2 ? parts[0] + parts[1] : pi.versionName;
            sVersionName = pi.versionName;
            sMainVersionName = parts.length >= 2 ? parts[0] + "." + parts[1] : pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
