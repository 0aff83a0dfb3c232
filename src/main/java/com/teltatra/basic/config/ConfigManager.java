/*
 * Holds the process-wide TUP routing and DNS settings and keeps them in step with the server.
 * buildRequest sends the last stored config version. onResponse ignores failed or unchanged
 * replies and passes new ones to applyConfig on a background executor. applyConfig persists the
 * domain config, DNS config, extras map and version through BasicInfoSettings, then swaps the
 * in-memory objects. getDnsConfig and getDomainConfig lazily build those objects from the
 * persisted strings, or from built-in JSON defaults, so they work before any reply arrives.
 */
package com.teltatra.basic.config;

import android.text.TextUtils;

import com.teltatra.basicinfo.BasicInfoSettings;
import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.teltatra.remoteconfig.RemoteConfig;
import com.teltatra.tup.TUPRequest;
import com.teltatra.tup.TUPResponseCallback;
import com.teltatra.tup.tars.TarsStruct;

import org.json.JSONObject;

import java.util.Map;

/**
 * 管理TUP服务器、serant、function、https对应关系
 */
public class ConfigManager implements TUPResponseCallback{
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile ConfigManager instance = null;
    private ConfigManager(){
    }
    public static ConfigManager getInstance(){
        if(instance == null){
            synchronized (ConfigManager.class){
                if(instance == null){
                    instance = new ConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * Null until first read or first applied reply; volatile so the getters see a swap made on the
     * background thread without taking the lock.
     */
    private volatile DnsConfig dnsConfig;
    private volatile DomainConfig domainConfig;

    /**
     * Each config has its own lock, so a lazy load of one never waits on the other.
     */
    private Object dnsLock = new Object();
    private Object domainLock = new Object();

    /**
     * The stored version lets the server compare against what the client already has; it is an
     * empty string on first run. Replies come back to this manager through onResponse or
     * onFailure.
     */
    public TUPRequest buildRequest(){
        TUPRequest req = new TUPRequest("TUPConfigServer", "getServerDomainConfig");
        ConfigRequest reqBody = new ConfigRequest();
        reqBody.version = BasicInfoSettings.getInstance().getString("cv_tup_config_version", "");
        req.reqStruct(reqBody);
        req.rspStruct(new ConfigResponse());
        req.callback(this);
        return req;
    }

    /**
     * New objects are built and persisted first and published only at the end, so readers see
     * either the old config or the complete new one.
     */
    void applyConfig(ConfigResponse response) {
        DomainConfig tmpDomainConfig = null;
        // An empty domain string removes the persisted copy and yields an empty DomainConfig,
        // which routes every request to its hard-coded fallback URL.
        if(!TextUtils.isEmpty(response.domainConfig)) {
            BasicInfoSettings.getInstance().setString("cv_tup_domain_config", response.domainConfig);
            tmpDomainConfig = new DomainConfig(response.domainConfig);
        } else {
            BasicInfoSettings.getInstance().remove("cv_tup_domain_config");
            tmpDomainConfig = new DomainConfig("");
        }

        DnsConfig tmpDnsConfig = null;
        // The DNS settings travel inside extras under the key dnsConfig; when that entry is absent
        // or empty, DnsConfig falls back to its built-in host list.
        if(response != null && response.extras != null && response.extras.containsKey("dnsConfig")) {
            String dnsConfigContent = response.extras.get("dnsConfig");
            if(!TextUtils.isEmpty(dnsConfigContent)) {
                BasicInfoSettings.getInstance().setString("cv_nile_dns_config", dnsConfigContent);
            } else {
                BasicInfoSettings.getInstance().remove("cv_nile_dns_config");
            }
            tmpDnsConfig = new DnsConfig(dnsConfigContent);
        } else {
            BasicInfoSettings.getInstance().remove("cv_nile_dns_config");
            tmpDnsConfig = new DnsConfig("");
        }

        // The whole extras map, including the dnsConfig entry, is stored as one JSON object under
        // the RemoteConfig switches key.
        if (response.extras != null) {
            BasicInfoSettings.getInstance().setString(RemoteConfig.KEY_SWITCHES, new JSONObject(response.extras).toString());
        } else {
            BasicInfoSettings.getInstance().remove(RemoteConfig.KEY_SWITCHES);
        }

        // The version is stored after the other settings, so if an earlier step throws, the old
        // version stays and a later reply with this version is not skipped.
        BasicInfoSettings.getInstance().setString("cv_tup_config_version", response.version);

        // Assigning under the lock the getter uses means a lazy load cannot finish after this swap
        // and replace the new object.
        synchronized (dnsLock) {
            dnsConfig = tmpDnsConfig;
        }

        synchronized (domainLock) {
            domainConfig = tmpDomainConfig;
        }
    }

    /**
     * The first call builds the config from the persisted string, or from the built-in JSON when
     * nothing is stored; later calls return the cached object without locking.
     */
    public DnsConfig getDnsConfig() {
        if(dnsConfig == null) {
            synchronized (dnsLock) {
                if(dnsConfig == null) {
                    String content = BasicInfoSettings.getInstance().getString("cv_nile_dns_config",
                            "{\"openGoogleDNS\":true,\"needDNSHosts\":\"tup-a.example|tup-b.example|env-c.example|cdn-d.example|cdn-e.example|tup-f.example|tup-g.example\",\"hostConfigs\":[{\"host\":\"tup-a.example\",\"TTL\":300000},{\"host\":\"tup-b.example\",\"TTL\":300000},{\"host\":\"env-c.example\",\"TTL\":300000},{\"host\":\"cdn-d.example\",\"TTL\":300000},{\"host\":\"cdn-e.example\",\"TTL\":300000},{\"host\":\"tup-f.example\",\"TTL\":300000},{\"host\":\"tup-g.example\",\"TTL\":300000}]}");
                    dnsConfig = new DnsConfig(content);
                }
            }
        }
        return dnsConfig;
    }

    /**
     * Follows the same lazy pattern as getDnsConfig. With the built-in default,
     * AnalyticReport/getClientStrategy routes to domain 1, and every other AnalyticReport function
     * routes to domain 2 through its empty-function entry.
     */
    public DomainConfig getDomainConfig() {
        if(domainConfig == null) {
            synchronized (domainLock) {
                if(domainConfig == null) {
                    String content = BasicInfoSettings.getInstance().getString("cv_tup_domain_config",
                            "{\"domainConfig\":[{\"id\":1,\"url\":\"http://tup-f.example\",\"isDefault\":true},{\"id\":2,\"url\":\"http://tup-g.example\",\"isDefault\":false}],\"serverConfigList\":[{\"domainId\":2,\"servantName\":\"AnalyticReport\",\"functionName\":\"\"},{\"domainId\":1,\"servantName\":\"AnalyticReport\",\"functionName\":\"getClientStrategy\"},{\"domainId\":2,\"servantName\":\"OverseasFeedsBzRePort\",\"functionName\":\"report2BzServer\"}]}");
                    domainConfig = new DomainConfig(content);
                }
            }
        }
        return domainConfig;
    }

    @Override
    public void onResponse(TUPRequest req, TarsStruct rsp) {
        // Replies of any other struct type are ignored.
        if(req == null || rsp == null || !(rsp instanceof ConfigResponse)) {
            return;
        }

        final ConfigResponse response = (ConfigResponse)rsp;
        // A nonzero code, or a version equal to the stored one, means there is nothing to apply;
        // for example, stored v3 and reply v3 stops here.
        if(response.code != 0 || TextUtils.equals(response.version, BasicInfoSettings.getInstance().getString("cv_tup_config_version", ""))) {
            return;
        }

        // Applying writes settings and parses JSON, so it is moved off the callback thread.
        CVExecutorSupplier.forBackgroundTasks().execute(new Runnable() {
            @Override
            public void run() {
                applyConfig(response);
            }
        });
    }

    /**
     * A failed request leaves both the in-memory and the persisted config as they were.
     */
    @Override
    public void onFailure(TUPRequest req, int code, Throwable e) {

    }
}
