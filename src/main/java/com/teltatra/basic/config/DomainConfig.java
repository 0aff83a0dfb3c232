/*
 * Turns the domain JSON into routing tables: numbered base URLs and a map from servant/function
 * pairs to a domain id. It also reads optional MITMConfig settings, an https retry host and the
 * status codes that mark a response as bad. getServer resolves each request's URL through
 * resolveDomain, which falls back to the default domain and then to a fixed URL, and attaches
 * fixed retry hosts. A parse error anywhere leaves every table empty, so routing then uses only
 * the fixed fallbacks.
 */
package com.teltatra.basic.config;

import android.text.TextUtils;
import android.util.SparseArray;

import com.teltatra.tup.ATUPRequest;
import com.teltatra.tup.TUPConfig;
import com.teltatra.tup.TUPRequest;
import com.teltatra.tup.TUPServer;
import com.teltatra.tup.chain.TUPResponse;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DomainConfig {
    /**
     * Keyed by the JSON id; serverConfigs point into this table by domainId.
     */
    private SparseArray<DomainEntry> domainsById = new SparseArray<DomainEntry>();
    /**
     * Keyed by servantName + "/" + functionName; an empty functionName makes a servant-wide entry
     * such as "AnalyticReport/".
     */
    private HashMap<String, ServerConfig> serverConfigs = new HashMap<String, ServerConfig>();
    /**
     * Holds the last entry marked isDefault, or the first entry when none is marked.
     */
    private DomainEntry defaultDomain;
    /**
     * Null when MITMConfig is absent; getServer then sets no https retry host and isMITMAttack
     * returns false.
     */
    private MitmConfig mitmConfig = null;

    public static class DomainEntry {
        int id;
        String url;
        boolean isDefault;
    }

    public static class ServerConfig {
        int domainId;
        String servantName;
        String functionName;
    }

    public static class MitmConfig {
        String httpsDomain;
        Set<String> invalidStatusCodes = new HashSet<>();
    }
    /**
     * Empty content returns at once and leaves the tables empty.
     */
    public DomainConfig(String content) {
        if(TextUtils.isEmpty(content)) {
            return;
        }

        try {
            JSONObject json = new JSONObject(content);
            JSONArray array = null;
            if(json.has("domainConfig")) {
                array = json.getJSONArray("domainConfig");
                if(array != null) {
                    int size = array.length();
                    // An empty domain list counts as bad input and clears everything in the catch.
                    if (size == 0) {
                        throw new RuntimeException("arrar is null");
                    }
                    for (int i = 0; i < size; ++i) {
                        JSONObject item = (JSONObject) array.get(i);
                        DomainEntry domain = new DomainEntry();
                        domain.id = item.getInt("id");
                        domain.url = item.getString("url");
                        if (TextUtils.isEmpty(domain.url)) {
                            throw new RuntimeException("url is null");
                        }

                        String lowerUrl = domain.url.toLowerCase();
                        if(!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://")) {
                            domain.url = "http://" + domain.url;
                        }

                        domain.isDefault = item.getBoolean("isDefault");

                        // SparseArray.append also accepts ids that arrive out of order.
                        domainsById.append(domain.id, domain);
                        // Example: for entries id 1 (isDefault false) then id 2 (isDefault true),
                        // the default becomes id 1 and then id 2.
                        if(domain.isDefault || defaultDomain == null) {
                            defaultDomain = domain;
                        }
                    }
                }
            }

            if(json.has("serverConfigList")) {
                array = json.getJSONArray("serverConfigList");
                if (array != null) {
                    int size = array.length();
                    for (int i = 0; i < size; ++i) {
                        JSONObject item = (JSONObject) array.get(i);

                        ServerConfig sc = new ServerConfig();
                        // All three keys are read before the disable check, so a disabled entry
                        // missing one of them still drops the whole config.
                        sc.domainId = item.getInt("domainId");
                        sc.servantName = item.getString("servantName");
                        sc.functionName = item.getString("functionName");

                        // A disabled entry is left out of routing.
                        if(item.has("disable") && item.getInt("disable") != 0) {
                            continue;
                        }

                        // A later entry with the same servant and function replaces the earlier
                        // one.
                        serverConfigs.put(sc.servantName + "/" + sc.functionName, sc);
                    }
                }
            }

            if(json.has("MITMConfig")) {
                JSONObject mc = json.getJSONObject("MITMConfig");
                if(mc != null) {
                    MitmConfig config = new MitmConfig();
                    // A missing httpsDomain becomes an empty string rather than an error.
                    config.httpsDomain = mc.optString("httpsDomain", "");
                    array = mc.optJSONArray("invalidHttpStatusCode");
                    if(array != null) {
                        int size = array.length();
                        for(int i = 0; i < size; ++i) {
                            // Codes are kept as strings, so a JSON number 302 is stored as "302",
                            // matching the key isMITMAttack builds.
                            String code = array.optString(i);
                            config.invalidStatusCodes.add(code);
                        }
                    }

                    mitmConfig = config;
                }
            }
        } catch (Throwable th) {
            // Results parsed before the failure are discarded, so a half-parsed config is never
            // used for routing.
            domainsById.clear();
            serverConfigs.clear();
            defaultDomain = null;
            mitmConfig = null;
        }
    }

    /**
     * Lookup order is the test environment URL, then the exact servant/function entry, then the
     * servant-wide entry, then the default domain, then a fixed URL. An entry whose domainId has
     * no matching domain falls through to the default.
     */
    private String resolveDomain(int type, String servantName, String functionName) {
        // 2: 测试环境
        if(type == TUPConfig.ENV_TEST) {
            return "http://test.tup.example";
        }

        try {
            // For servant AnalyticReport and function report, the key "AnalyticReport/report" is
            // tried first, then "AnalyticReport/".
            ServerConfig serverConfig = serverConfigs.get(servantName + "/" + functionName);
            if (serverConfig == null) {
                serverConfig = serverConfigs.get(servantName + "/");
            }

            if (serverConfig != null) {
                DomainEntry domain = domainsById.get(serverConfig.domainId);
                if (domain != null && !TextUtils.isEmpty(domain.url)) {
                    return domain.url;
                }
            }

            if (defaultDomain == null) {
                return "http://tup-a.example";
            }

            return defaultDomain.url;
        } catch (Throwable e) {
            return "http://tup-a.example";
        }
    }

    /**
     * A request that is not a TUPRequest has empty names, so only the "/" key is tried before
     * falling back to the default domain.
     */
    public TUPServer getServer(int type, ATUPRequest req) {
        TUPServer server = new TUPServer();

        String servantName = "";
        String functionName = "";
        if(req instanceof TUPRequest) {
            servantName = ((TUPRequest) req).serverName();
            functionName = ((TUPRequest) req).funcName();
        }
        // The retry host is fixed and does not depend on the parsed config.
        String retryUrl = "http://tup-a.example";
        server.retryServer(retryUrl);

        // Read once into a local so the null check and the use see the same object.
        MitmConfig mitm = mitmConfig;
        if(mitm != null) {
            server.mitmRetryServer(mitm.httpsDomain);
        }

        String url = resolveDomain(type, servantName, functionName);
        if(TextUtils.isEmpty(url)) {
            url = "http://tup-a.example";
        }

        server.server(url);

        return server;
    }

    /**
     * Returns true only when the response status code, written as a decimal string, is in the
     * configured invalid list; for example, 302 matches "302".
     */
    public boolean isMITMAttack(TUPResponse rsp) {
        if(rsp == null || mitmConfig == null || mitmConfig.invalidStatusCodes == null || mitmConfig.invalidStatusCodes.size() == 0) {
            return false;
        }

        int code = rsp.getStatusCode();
        return mitmConfig.invalidStatusCodes.contains("" + code);
    }
}
