/*
 * Builds a daily login report carrying device, network, GUID and caller details, and sends it as a
 * TUP "loginNew"/"doLogin" request through a single shared instance. setReportInfo stores the
 * caller details that buildLoginReq reads when a request is created, so it must be called before
 * buildStartRequest or reportInBackground. A failed background (type 2) report registers this
 * object for connectivity broadcasts and re-sends once the network is usable. A successful
 * response unregisters it, records today's date for isNewDay, saves any returned GUID and stores
 * the current version code as the next pre-build version.
 */
package com.teltatra.basic.dau;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.teltatra.basicinfo.BasicInfoSettings;
import com.teltatra.basicinfo.channel.ChannelInfo;
import com.teltatra.basicinfo.google.GooglePlayInfoManager;
import com.teltatra.basicinfo.guid.GuidManager;
import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.sp.CVSharedPreferencesFactory;
import com.teltatra.core.state.CVBroadcastManager;
import com.teltatra.core.state.CVBroadcastReceiver;
import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.teltatra.core.utils.LogUtils;
import com.teltatra.core.utils.net.NetStateUtils;
import com.teltatra.core.utils.sys.DeviceUtils;
import com.teltatra.core.utils.text.StringUtils;
import com.teltatra.core.utils.time.TimeUtils;
import com.teltatra.tup.TUPClientProxy;
import com.teltatra.tup.TUPRequest;
import com.teltatra.tup.TUPResponseCallback;
import com.teltatra.tup.tars.TarsStruct;

/**
 * Extends the broadcast receiver so the manager can register itself for connectivity changes after
 * a failed background report.
 */
public class DAUManager extends CVBroadcastReceiver implements TUPResponseCallback {
    /**
     * Volatile so the double-checked locking in getInstance never publishes a partly constructed
     * object to another thread.
     */
    private static volatile DAUManager instance = null;

    private DAUManager() {
        // Starting from today means isNewDay stays false until the date changes after the manager
        // is created.
        lastReportDate = TimeUtils.getDate();
    }

    private String lastReportDate = null;
    /**
     * Caller fields default to empty or zero and are replaced by setReportInfo; each request reads
     * them when it is built.
     */
    private String caller = "";
    private int posId = 0;
    private String action = "";
    private long timeMs = 0L;
    /**
     * May be null; every call to it is null-checked and wrapped so a throwing listener cannot
     * break reporting.
     */
    DAUReportCallback callback;

    /**
     * The request body is built here, so it captures the caller fields as they are at this moment;
     * onResponse treats only a LoginResponseStruct as success.
     */
    private TUPRequest createLoginRequest() {
        TUPRequest req =
                new TUPRequest("loginNew", "doLogin");
        req.reqStruct("req", buildLoginReq());
        req.callback(this);
        req.rspStruct("rsp", new LoginResponseStruct());
        return req;
    }

    public static DAUManager getInstance() {
        if (instance == null) {
            synchronized (DAUManager.class) {
                if (instance == null) {
                    instance = new DAUManager();
                }
            }
        }
        return instance;
    }

    private NetworkInfoStruct buildNetworkInfo() {
        NetworkInfoStruct networkInfo = new NetworkInfoStruct();

        // A null, empty or non-numeric code makes parseInt throw, which leaves mcc at 0; "460"
        // gives 460.
        String mccString = DeviceUtils.getMCC(ContextHolder.getAppContext());
        int mcc = 0;
        try {
            mcc = Integer.parseInt(mccString);
        } catch (Throwable ignore) {
        }
        networkInfo.mcc = mcc;

        String mncString = DeviceUtils.getMNC(ContextHolder.getAppContext());
        int mnc = 0;
        try {
            mnc = Integer.parseInt(mncString);
        } catch (Throwable ignore) {
        }
        networkInfo.mnc = mnc;

        // Network Type
        int networkType = NetStateUtils.getNetworkMode(ContextHolder.getAppContext());
        // Any network mode other than the four matched below is sent as "unknown".
        String typeString = "unknown";
        switch (networkType) {
            case NetStateUtils.NETWORK_MODE_WIFI:
                typeString = "wifi";
                break;
            case NetStateUtils.NETWORK_MODE_2G:
                typeString = "2g";
                break;
            case NetStateUtils.NETWORK_MODE_3G:
                typeString = "3g";
                break;
            case NetStateUtils.NETWORK_MODE_4G:
                typeString = "4g";
                break;
        }
        networkInfo.networkType = typeString;

        // Channel
        networkInfo.channel = ChannelInfo.getActiveChannel();

        return networkInfo;
    }

    private LoginRequestStruct buildLoginReq() {
        if (LogUtils.isLogEnable()) {
            LogUtils.d(
                    "DAUManager",
                    "getLoginReq caller: "
                            + caller
                            + " , posID: "
                            + posId
                            + " , action: "
                            + action
                            + " , timeMS: "
                            + timeMs);
        }
        LoginRequestStruct req = new LoginRequestStruct();

        req.netInfo = buildNetworkInfo();

        byte[] guid = GuidManager.getInstance().getGuid();
        GuidValidationStruct validation = new GuidValidationStruct();
        validation.validation = GuidManager.getInstance().getValidation();
        req.guidValidation = validation;

        req.guid = guid;
        req.androidId = DeviceUtils.getAndroidId(ContextHolder.getAppContext());

        // Joins caller and position, e.g. caller "home" with posId 3 gives "home_3"; with no
        // setReportInfo call it is "_0".
        req.callerPos = caller + "_" + posId;

        req.timeMs = "" + timeMs;

        // The stored version is sent only if it is non-empty and differs from the running version
        // code: stored "120" with code 121 sends "120", stored "121" sends "".
        String preBuildVersion = getPreBuildVersion();
        if (!TextUtils.isEmpty(preBuildVersion)
                && !StringUtils.isStringEqualsIgnoreCase(
                preBuildVersion, String.valueOf(ContextHolder.getVersionCode()))) {
            req.preBuildVersion = preBuildVersion;
        } else {
            req.preBuildVersion = "";
        }

        try {
            // Builds a key=value&key=value string; the ROM figure is cast to int, dropping any
            // fraction.
            req.deviceInfo =
                    "ram="
                            + DeviceUtils.getTotalRAMMemory()
                            + "&rom="
                            + (int) DeviceUtils.getROMMemory();

            if (!TextUtils.isEmpty(action)) {
                // The character class removes '=', '&' and '|', so a value cannot add fields to
                // the string: "a=b&c" becomes "abc".
                req.deviceInfo = req.deviceInfo + "&action=" + action.replaceAll("[=|\\&|\\|]", "");
            }
            if (!TextUtils.isEmpty(Build.BRAND)) {
                req.deviceInfo =
                        req.deviceInfo + "&brand=" + Build.BRAND.replaceAll("[=|\\&|\\|]", "");
            }

        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
        req.googleAdId = GooglePlayInfoManager.getInstance().getGoogleAdId();
        // Uses the raw stored value, not the filtered one, so a stored version equal to the
        // current code still gives 0 with an empty preBuildVersion.
        req.reportType = TextUtils.isEmpty(preBuildVersion) ? 2 : 0;
        req.googlePlayAvailable = GooglePlayInfoManager.getInstance().isGooglePlayServicesAvailable();
        return req;
    }

    /**
     * Reads the stored pre-build version; when it is empty and isPhoenix is true, it copies the
     * value once from the legacy "public_settings" preferences. The import flag is set even when
     * nothing is found, so the legacy store is checked at most once.
     */
    private String getPreBuildVersion() {
        String preBuild =
                BasicInfoSettings.getInstance().getString("cv_dau_req_pre_build", "");
        if (TextUtils.isEmpty(preBuild) && BasicInfoSettings.isPhoenix()) {
            boolean hasImported =
                    BasicInfoSettings.getInstance()
                            .getBoolean("dau_req_pre_build_import_status", false);
            if (!hasImported) {
                String preBuildVersion = CVSharedPreferencesFactory.getSharedPreferences(ContextHolder.getAppContext(), "public_settings", Context.MODE_MULTI_PROCESS)
                        .getString("key_login_req_pre_build", "");
                BasicInfoSettings.getInstance().breakCommit();
                if (!TextUtils.isEmpty(preBuildVersion)) {
                    preBuild = preBuildVersion;
                    BasicInfoSettings.getInstance()
                            .setString("cv_dau_req_pre_build", preBuildVersion);
                }
                BasicInfoSettings.getInstance()
                        .setBoolean("dau_req_pre_build_import_status", true);
                BasicInfoSettings.getInstance().applyAndReleaseBreak();
            }
        }
        return preBuild;
    }

    /**
     * Returns a type 1 request for the caller to send; a failure of this type does not start the
     * connectivity retry.
     */
    public TUPRequest buildStartRequest() {
        TUPRequest request = createLoginRequest();
        request.type(1);
        try {
            if (callback != null) {
                callback.onDAUReportStart();
            }
        } catch (Throwable t) {
            LogUtils.printStackTrace(t);
        }
        return request;
    }

    public void setCallback(DAUReportCallback callback) {
        this.callback = callback;
    }

    /**
     * Null caller or action becomes "", so callerPos and deviceInfo never contain the text "null".
     */
    public void setReportInfo(String caller, int posId, String action, long timeMs) {
        this.caller = caller == null ? "" : caller;
        this.posId = posId;
        this.action = action == null ? "" : action;
        this.timeMs = timeMs;
    }

    /**
     * True only when both dates are non-empty and differ; if no report succeeds, the comparison is
     * against the date the manager was created.
     */
    public boolean isNewDay() {
        String today = TimeUtils.getDate();
        return !TextUtils.isEmpty(lastReportDate)
                && !TextUtils.isEmpty(today)
                && !TextUtils.equals(today, lastReportDate);
    }

    /**
     * Builds the request on a background thread, so the caller fields are read there, then queues
     * it as type 2.
     */
    public void reportInBackground() {
        CVExecutorSupplier.forBackgroundTasks()
                .execute(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (callback != null) {
                                        callback.onDAUReportStart();
                                    }
                                } catch (Throwable t) {
                                    LogUtils.printStackTrace(t);
                                }
                                TUPRequest request = createLoginRequest();
                                request.type(2);
                                TUPClientProxy.getInstance().enqueue(request);
                            }
                        });
    }

    @Override
    public void onFailure(TUPRequest request, int code, Throwable t) {
        int type = request.type();
        if (LogUtils.isLogEnable()) {
            LogUtils.d("DAUManager", "login failure : " + type);
        }
        try {
            if (callback != null) {
                callback.onDAUReportFail(code, t);
            }
        } catch (Throwable e) {
            LogUtils.printStackTrace(e);
        }
        // Only background reports wait for connectivity; type 1 failures are reported to the
        // callback and nothing more.
        if (type == 2) {
            // 监听网络状态，网络可用时重新发起
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            CVBroadcastManager.getInstance().registerReceiver(this, intentFilter);
        }
    }

    @Override
    public void onReceive(Intent intent) {
        if (intent != null && "android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
            CVExecutorSupplier.forCoreTasks()
                    .execute(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (NetStateUtils.isNetworkAble(ContextHolder.getAppContext())) {
                                        // Unregistering before re-sending stops later broadcasts
                                        // from starting more reports while this one is in flight.
                                        CVBroadcastManager.getInstance().unregisterReceiver(DAUManager.this);
                                        reportInBackground();
                                    }
                                }
                            });
        }
    }

    @Override
    public void onResponse(TUPRequest request, TarsStruct rsp) {
        if (LogUtils.isLogEnable()) {
            LogUtils.d("DAUManager", "login success --------------- ");
        }
        // Stops listening for any response type; a response that is not a LoginResponseStruct then
        // returns without a success callback or state changes.
        CVBroadcastManager.getInstance().unregisterReceiver(this);
        if (!(rsp instanceof LoginResponseStruct)) {
            return;
        }
        try {
            if (callback != null) {
                callback.onDAUReportSuccess();
            }
        } catch (Throwable e) {
            LogUtils.printStackTrace(e);
        }
        // Makes isNewDay false for the rest of today.
        this.lastReportDate = TimeUtils.getDate();
        LoginResponseStruct loginRsp = (LoginResponseStruct) rsp;
        // The saved GUID is replaced only when the server sent guidInfo.
        if (loginRsp.guidInfo != null) {
            GuidManager.getInstance().saveGuid(loginRsp.guidInfo.guid, loginRsp.guidInfo.guidKey);
        }
        // Storing the current code means the next request sends no pre-build version until the
        // version code changes, and reportType becomes 0.
        BasicInfoSettings.getInstance()
                .setString(
                        "cv_dau_req_pre_build",
                        String.valueOf(ContextHolder.getVersionCode()));
    }
}
