/*
 * Resolves a host by an HTTPS GET to a JSON resolve service, whose base URL the
 * nile.dns.google.url system property can override, and turns each answer whose data is a valid IP
 * into a NileDnsData. Failures are logged and return whatever list was built so far instead of an
 * exception.
 */
package com.teltatra.nile.dns;

import android.content.Context;
import android.text.TextUtils;

import com.teltatra.core.utils.LogUtils;
import com.teltatra.nile.utils.NileNetworkUtils;
import com.teltatra.nile.utils.NileStreamUtils;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NileGoogleDnsResolver implements NileDnsResolver {
    private static final String GOOGLE_DNS_SERVICE =
            System.getProperty("nile.dns.google.url", "https://dns.google.com/resolve?name=");

    @Override
    public List<NileDnsData> lookup(Context context, String host) {
        if(LogUtils.isLogEnable()) {
            LogUtils.d(NileDns.TAG, "getIPAdressFromGoogleDnsServer, start, domain=" + host);
        }

        HttpURLConnection conn = null;

        List<NileDnsData> dnsData = new ArrayList<>();
        try {
            String currentNet = NileNetworkUtils.getCurrentNetInfo(context);

            URL googleUrl = new URL(GOOGLE_DNS_SERVICE + host);
            conn = (HttpURLConnection) googleUrl.openConnection();
            // Connect and read are each limited to DNS_TIMEOUT, 10,000 ms.
            conn.setConnectTimeout(DNS_TIMEOUT);
            conn.setReadTimeout(DNS_TIMEOUT);
            // Redirects and HTTP caching are off so each answer comes straight from the service.
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.connect();

            String res = NileStreamUtils.readString(conn.getInputStream());

            // Network info is read again after the response; if it changed, the addresses belong
            // to the old network and an empty list is returned.
            String netPost = NileNetworkUtils.getCurrentNetInfo(context);
            // 是否发生网络切换
            if(!TextUtils.equals(currentNet, netPost)){

                if(LogUtils.isLogEnable()) {
                    LogUtils.d(NileDns.TAG, "network has changed, before = "
                            + currentNet + ", ignore these ips");
                }

                return dnsData;
            }

            JSONObject jsoData = new JSONObject(res);
            // A response without an Answer array throws here and the catch returns the empty list.
            JSONArray jsaAnswer = jsoData.getJSONArray("Answer");
            int dataLen = jsaAnswer.length();
            for (int i = 0; i < dataLen; i++) {
                JSONObject jsoAnswer = jsaAnswer.getJSONObject(i);
                if (jsoAnswer != null && jsoAnswer.has("data")) {
                    String ipAdress = jsoAnswer.getString("data");

                    // Answers whose data is not an IP address by isValidateIP are skipped.
                    if(NileNetworkUtils.isValidateIP(ipAdress)) {

                        NileDnsData dataItem = new NileDnsData();
                        dataItem.domain = host;
                        dataItem.ip = ipAdress;
                        dataItem.from = getName();
                        dataItem.networkInfo = currentNet;

                        // getByName on an IP literal builds the InetAddress without another
                        // lookup.
                        dataItem.intetAddress = InetAddress.getByName(ipAdress);

                        if (jsoAnswer.has("TTL")) {
                            // TTL comes in seconds; e.g. 300 becomes 300,000 ms. Without it the
                            // record keeps the 60,000 ms default.
                            dataItem.setTTL(jsoAnswer.getInt("TTL") * 1000);
                        }

                        dnsData.add(dataItem);

                        if(LogUtils.isLogEnable()) {
                            LogUtils.d(NileDns.TAG,
                                    "getIPAdressFromGoogleDnsServer, ok, hostname=" + host
                                            + ", value=" + dataItem);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Items added before an exception are still returned.
            if(LogUtils.isLogEnable()) {
                LogUtils.d(NileDns.TAG, "getIPAdressFromGoogleDnsServer, Failed error = " + e.getMessage());
            }
        } finally {
            // Runs on every path, including the early return on a network change.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return dnsData;
    }

    @Override
    public int getType() {
        return NileDns.TYPE_GOOGLE;
    }

    @Override
    public String getName() {
        return "GOOGLE";
    }

    @Override
    public boolean canCache() {
        return true;
    }
}
