/*
 * Resolves a host by an HTTP GET to a plain-text resolve service, base URL overridable by the
 * nile.dns.tencent.url system property, reading the body as semicolon-separated IPs. Each valid IP
 * becomes a NileDnsData with the default 60,000 ms TTL, since the response carries none. Failures
 * are logged and give the list built so far.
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

public class NileTencentDnsResolver implements NileDnsResolver {
    private static final String TENCENT_DNS_SERVER_PUBLIC =
            System.getProperty("nile.dns.tencent.url", "http://119.29.29.29/d?dn=");

    @Override
    public List<NileDnsData> lookup(Context context, String host) {
        HttpURLConnection conn = null;
        List<NileDnsData> dnsData = new ArrayList<>();

        try {
            String currentNet = NileNetworkUtils.getCurrentNetInfo(context);

            URL tencentUrl = new URL(TENCENT_DNS_SERVER_PUBLIC + host);
            conn = (HttpURLConnection) tencentUrl.openConnection();
            conn.setRequestProperty("User-Agent", "Tencent QQBrowser X5");
            // no-cache together with setUseCaches(false) keeps cached copies out of the answer.
            conn.setRequestProperty("Cache-Control", "no-cache");
            // Connect and read each time out after DNS_TIMEOUT, 10,000 ms.
            conn.setConnectTimeout(DNS_TIMEOUT);
            conn.setReadTimeout(DNS_TIMEOUT);
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.connect();

            String res = NileStreamUtils.readString(conn.getInputStream());

            // A network change during the request returns an empty list, since the answer came
            // from the previous network.
            String netPost = NileNetworkUtils.getCurrentNetInfo(context);
            // 是否发生网络切换
            if(!TextUtils.equals(currentNet, netPost)){

                if(LogUtils.isLogEnable()) {
                    LogUtils.d(NileDns.TAG, "network has changed, before = "
                            + currentNet + ", ignore these ips");
                }

                return dnsData;
            }

            String[] ips = res.split(";");
            for (int i = 0; i < ips.length; i++) {

                String ip = ips[i];

                if(NileNetworkUtils.isValidateIP(ip)) {

                    NileDnsData dataItem = new NileDnsData();
                    dataItem.domain = host;
                    dataItem.ip = ip;
                    dataItem.from = getName();
                    dataItem.networkInfo = currentNet;

                    // The IP is a literal, so getByName builds the address without another lookup.
                    dataItem.intetAddress = InetAddress.getByName(ip);

                    dnsData.add(dataItem);

                    if(LogUtils.isLogEnable()) {
                        LogUtils.d(NileDns.TAG,
                                "getIPAdressFromTencentDnsServer, ok, hostname=" + host
                                        + ", value=" + dataItem);
                    }
                }
            }
        } catch (Throwable e) {
            // Records added before an exception are kept and returned.
            if(LogUtils.isLogEnable()) {
                LogUtils.d(NileDns.TAG, "getIPAdressFromTencentDnsServer, Failed error = " + e.getMessage());
            }
        } finally {
            // The connection is released on every path.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return dnsData;
    }

    @Override
    public int getType() {
        return NileDns.TYPE_TENCENT;
    }

    @Override
    public String getName() {
        return "TENCENT";
    }

    @Override
    public boolean canCache() {
        return true;
    }
}
