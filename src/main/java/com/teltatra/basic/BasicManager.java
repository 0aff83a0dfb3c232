/*
 * Process-wide entry point of the basic module, created lazily as a singleton. init(config) must
 * come before both Application hooks, or checkInit() throws. attachBaseContext stores the app
 * context and installs the DNS policy and the TUP server configuration, which both read the config
 * and ConfigManager on every call. onCreate registers foreground tracking only in normal DAU mode.
 * The remaining methods hand off to BasicRequestTask or DAUManager.
 */
package com.teltatra.basic;

import android.app.Application;
import android.content.Context;

import com.teltatra.basic.config.ConfigManager;
import com.teltatra.basic.dau.DAUManager;
import com.teltatra.basic.dau.DAUReportCallback;
import com.teltatra.basic.lifecycle.ForegroundTracker;
import com.teltatra.core.base.ContextHolder;
import com.teltatra.nile.NileHttpClient;
import com.teltatra.nile.dns.NileDns;
import com.teltatra.tup.ATUPRequest;
import com.teltatra.tup.TUPClientProxy;
import com.teltatra.tup.TUPRSAPublicKey;
import com.teltatra.tup.TUPRequest;
import com.teltatra.tup.TUPServer;
import com.teltatra.tup.TUPServerConfig;
import com.teltatra.tup.chain.TUPResponse;

import java.util.ArrayList;
import java.util.List;

public class BasicManager {

    /**
     * volatile so the double-checked locking in getInstance() publishes a fully built instance.
     */
    private static volatile BasicManager instance;

    private BasicConfig config;

    /**
     * One task per manager, so its retry state covers all sends and next-day checks.
     */
    private BasicRequestTask requestSender = new BasicRequestTask();

    private BasicManager() {
    }

    private void checkInit() {
        if (config == null) {
            throw new IllegalStateException("BasicManager must init!");
        }
    }

    private void initDns() {
        // Each hook asks ConfigManager when it is called, so DNS settings fetched later take
        // effect without reinstalling.
        NileHttpClient.setDns(new NileDns() {
            @Override
            public boolean canUse(String host) {
                return ConfigManager.getInstance().getDnsConfig().canUse(host);
            }

            @Override
            public long miniTTLTime(String host) {
                return ConfigManager.getInstance().getDnsConfig().getMiniTTLTime(host);
            }

            @Override
            public boolean resolverEnable(int type, String host) {
                // Only the Google resolver is gated, by the config switch and then the remote DNS
                // config; every other type is always enabled.
                if (type == TYPE_GOOGLE) {
                    if (config.noDnsResolve) {
                        return false;
                    }
                    return ConfigManager.getInstance().getDnsConfig().isEnable();
                }
                return true;
            }

            @Override
            public List<Integer> resolverTypes() {
                List<Integer> types = new ArrayList<>();
                // The Google resolver goes first when allowed, and the system resolver is always
                // appended, so the list is never empty.
                if (!config.noDnsResolve && ConfigManager.getInstance().getDnsConfig().isEnable()) {
                    types.add(TYPE_GOOGLE);
                }
                types.add(TYPE_SYSTEM);
                return types;
            }
        });

    }

    private void initTupClient() {
        // The key comes from the current config on each request, so init() must have run before
        // TUP traffic starts.
        TUPClientProxy.getInstance().setServerConfig(new TUPServerConfig() {

            @Override
            public TUPRSAPublicKey getRsaPublicKey() {
                return config.rsaPublicKey;
            }

            @Override
            public TUPServer getServer(int type, ATUPRequest request) {
                return ConfigManager.getInstance().getDomainConfig().getServer(type, request);
            }

            public boolean isMITMAttack(TUPResponse response) {
                return ConfigManager.getInstance().getDomainConfig().isMITMAttack(response);
            }
        });

        TUPClientProxy.getInstance().addEventListener(new TupRequestListener());
    }

    public static BasicManager getInstance() {
        // Double-checked locking: the lock is taken only while no instance exists yet.
        if (instance == null) {
            synchronized (BasicManager.class) {
                if (instance == null) {
                    instance = new BasicManager();
                }
            }
        }
        return instance;
    }

    /**
     * 构建基础信息请求
     */
    public List<TUPRequest> buildBasicRequest() {
        return requestSender.buildRequests();
    }

    /**
     * 判断是否是新的一天
     */
    public boolean needNextDayReport() {
        return DAUManager.getInstance().isNewDay();
    }

    /**
     * 新的一天则重新发送基础请求
     */
    public void doNextDayCheck() {
        requestSender.doNextDayCheck();
    }

    /**
     * 初始化
     */
    public void init(BasicConfig config) {
        // Not null-checked; a null config makes the later lifecycle hooks throw in checkInit().
        this.config = config;
    }

    /**
     * 在 Application 的 attachBaseContext中进行初始化
     */
    public void onApplicationAttachBaseContext(Application application, Context currentContext) {
        // The Application is preferred when it already has a context; otherwise the given context
        // is used, and having neither is an error.
        if (application != null && application.getApplicationContext() != null) {
            ContextHolder.initAppContext(application);
        } else if (currentContext != null) {
            ContextHolder.initAppContext(currentContext);
        } else {
            throw new IllegalStateException("BasicManager attachBaseContext error");
        }

        // The context is stored before this check, so it stays set even when init() was skipped
        // and this throws.
        checkInit();
        initDns();
        initTupClient();
    }

    /**
     * 在 Application 的 onCreate中进行初始化
     */
    public void onApplicationCreate(Application application) {
        if (application == null) {
            throw new IllegalStateException("Application must not null");
        }

        checkInit();

        if (application.getApplicationContext() != null) {
            ContextHolder.initAppContext(application);
        }

        // In free-traffic mode no activity callbacks are registered, so ForegroundTracker sees no
        // activity changes.
        if (config.dauMode == BasicConfig.DAU_MODE_NORMAL) {
            application.registerActivityLifecycleCallbacks(ForegroundTracker.getInstance());
        }
    }

    /**
     * 发送基础请求
     */
    public void sendBasicRequest() {
        requestSender.sendRequest();
    }

    /**
     * 设置DAU上报相关信息
     */
    public void setCallInfo(String caller, int posId, String action, long timeMs) {
        DAUManager.getInstance().setReportInfo(caller, posId, action, timeMs);
    }

    /**
     * 设置DAU上报回调
     */
    public void setDAUReportCallback(DAUReportCallback callback) {
        DAUManager.getInstance().setCallback(callback);
    }

}
