/*
 * Supplies the Google advertising ID, caching it in a static field and storing it in
 * BasicInfoSettings under cv_google_ad_id. getGoogleAdId refuses the main thread. It returns the
 * cached or stored value and asks AdvertisingIdClient directly only when nothing is stored;
 * otherwise it queues a background refresh until one request has finished. getExistGoogleAdId only
 * reads memory and storage. On Phoenix builds the stored lookup first imports a GAID kept in the
 * old Phoenix multi-process preferences, once, and marks this under gaid_import_status.
 */
package com.teltatra.basicinfo.google;

import android.content.Context;
import android.text.TextUtils;

import com.teltatra.basicinfo.BasicInfoSettings;
import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.sp.CVSharedPreferencesFactory;
import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.teltatra.core.utils.LogUtils;
import com.teltatra.core.utils.sys.ThreadUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GoogleApiAvailability;

public class GooglePlayInfoManager {

    static final String SP_KEY_GOOGLE_AD_ID = "cv_google_ad_id";
    static final String SP_KEY_IMPORT_FROM_PHX = "gaid_import_status";
    private static volatile GooglePlayInfoManager sInstance = null;

    /**
     * Set after any request attempt, failed ones included, so the background refresh is not queued
     * again in this process.
     */
    private static boolean mHasUpdateGoogleAdId = false;
    private static String mGoogleAdId = "";

    public static GooglePlayInfoManager getInstance() {
        if (sInstance == null) {
            synchronized (GooglePlayInfoManager.class) {
                if (sInstance == null) {
                    sInstance = new GooglePlayInfoManager();
                }
            }
        }
        return sInstance;
    }

    private GooglePlayInfoManager() {
    }

    public String getGoogleAdId() {
        // 不能在主线程调用，获取过程会阻塞
        if (ThreadUtils.isMainThread()) {
            // The Play services call below blocks, so main-thread calls fail fast with this
            // exception.
            throw new IllegalStateException("GAID must be obtained in child thread!");
        }
        if (!TextUtils.isEmpty(mGoogleAdId)) {
            // 提高性能
            return mGoogleAdId;
        }

        mGoogleAdId = getGoogleAdIdFromSp();
        if (TextUtils.isEmpty(mGoogleAdId)) {
            // 首次必须同步请求
            requestGoogleAdId();
        } else {
            if (!mHasUpdateGoogleAdId) {
                // A stored value is returned at once; the refresh updates the field and storage
                // for later calls.
                CVExecutorSupplier.forBackgroundTasks().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because several calls may have queued tasks before the
                        // first request finished.
                        if (!mHasUpdateGoogleAdId) {
                            requestGoogleAdId();
                        }
                    }
                });
            }
        }
        if (LogUtils.isLogEnable()) {
            LogUtils.d("GooglePlayInfoManager", "Google ad id : " + mGoogleAdId);
        }
        return mGoogleAdId;
    }

    /**
     * Makes no Play services request and has no thread check; returns "" when nothing has been
     * stored.
     */
    public String getExistGoogleAdId() {
        if (!TextUtils.isEmpty(mGoogleAdId)) {
            // 提高性能
            return mGoogleAdId;
        }
        mGoogleAdId = getGoogleAdIdFromSp();
        return mGoogleAdId;
    }

    /**
     * @return 可以通过 ConnectionResult 参数查看对应的错误，判断服务是否可用
     */
    public int isGooglePlayServicesAvailable() {
        try {
            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            return availability.isGooglePlayServicesAvailable(
                    ContextHolder.getAppContext()
            );
        } catch (Throwable e) {
        }
        // -1 is returned only when the availability check throws.
        return -1;
    }

    private void requestGoogleAdId() {
        String googleAdId = "";
        try {
            googleAdId = AdvertisingIdClient.getAdvertisingIdInfo(
                    ContextHolder.getAppContext()).getId();
        } catch (Throwable e) {
        }
        if (googleAdId == null) {
            googleAdId = "";
        }

        // An empty result keeps the previous ID, and storage is written only when the ID actually
        // changed.
        if (!TextUtils.isEmpty(googleAdId) && !TextUtils.equals(googleAdId, mGoogleAdId)) {
            mGoogleAdId = googleAdId;
            BasicInfoSettings.getInstance().setString(SP_KEY_GOOGLE_AD_ID, mGoogleAdId);
        }
        mHasUpdateGoogleAdId = true;
    }

    private String getGoogleAdIdFromSp() {
        String googleAdId = BasicInfoSettings.getInstance().getString(SP_KEY_GOOGLE_AD_ID, "");
        // The import is tried only when nothing is stored, on Phoenix builds, and while the import
        // flag is unset.
        if (
                TextUtils.isEmpty(googleAdId)
                        && BasicInfoSettings.isPhoenix()
                        && !BasicInfoSettings.getInstance().getBoolean(SP_KEY_IMPORT_FROM_PHX, false)
        ) {
            // 仅导入一次 Phoenix 保存的 GAID
            googleAdId = CVSharedPreferencesFactory
                    .getSharedPreferences(
                            ContextHolder.getAppContext(), "mulit_process_public_settings",
                            Context.MODE_MULTI_PROCESS)
                    .getString("key_phx_google_ad_id", "");

            // The flag is set even when Phoenix had no GAID, so later lookups do not query the
            // Phoenix preferences again.
            BasicInfoSettings.getInstance().breakCommit();
            if (!TextUtils.isEmpty(googleAdId)) {
                BasicInfoSettings.getInstance().setString(SP_KEY_GOOGLE_AD_ID, googleAdId);
            }
            BasicInfoSettings.getInstance().setBoolean(SP_KEY_IMPORT_FROM_PHX, true);
            BasicInfoSettings.getInstance().applyAndReleaseBreak();
        }
        return googleAdId != null ? googleAdId : "";
    }
}
