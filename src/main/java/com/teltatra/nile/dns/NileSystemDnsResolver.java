/*
 * Resolves through the platform's InetAddress.getAllByName and wraps each valid IP as a
 * NileDnsData with the 15,000 ms minimum TTL. It returns null when the network changes during the
 * call or an entry is null, and an empty list when resolution throws.
 */
package com.teltatra.nile.dns;

import android.content.Context;
import android.text.TextUtils;

import com.teltatra.core.utils.LogUtils;
import com.teltatra.nile.utils.NileNetworkUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class NileSystemDnsResolver implements NileDnsResolver {

    @Override
    public List<NileDnsData> lookup(Context context, String hostname) {


        List<NileDnsData> dnsData = new ArrayList<>();

        try {
            String currentNet = NileNetworkUtils.getCurrentNetInfo(context);

            if(LogUtils.isLogEnable()) {
                LogUtils.d(NileDns.TAG, "getIPAdressFromSystemDNS, hostname=" + hostname);
            }

            // An unknown host throws UnknownHostException; the catch below then returns the empty
            // list.
            InetAddress[] inetAdresses = InetAddress.getAllByName(hostname);

            if(inetAdresses == null){
                return null;
            }

            // Compared with the network read before the call so addresses from a network just left
            // are discarded.
            String netPost = NileNetworkUtils.getCurrentNetInfo(context);
            // 是否发生网络切换
            if(!TextUtils.equals(currentNet, netPost)){

                if(LogUtils.isLogEnable()) {
                    LogUtils.d(NileDns.TAG, "network has changed, before = "
                            + currentNet + ", ignore these ips");
                }

                return null;
            }

            for (int i = 0; i < inetAdresses.length; i++) {
                InetAddress inetAsress = inetAdresses[i];
                // One null entry discards the whole result.
                if(inetAsress == null){
                    return null;
                }

                String ip = inetAsress.getHostAddress();

                if(NileNetworkUtils.isValidateIP(ip)) {
                    // MIN_DNS_TTL makes these entries expire after 15 seconds.
                    NileDnsData dataItem = new NileDnsData(hostname, ip, NileDnsData.MIN_DNS_TTL);
                    dataItem.from = getName();
                    dataItem.intetAddress = inetAsress;
                    dataItem.networkInfo = currentNet;
                    dnsData.add(dataItem);
                }
            }

        } catch (Throwable e) {
            LogUtils.printStackTrace(e);
        }

        return dnsData;
    }

    @Override
    public int getType() {
        return NileDns.TYPE_SYSTEM;
    }

    @Override
    public String getName() {
        return "SystemResolver";
    }

    @Override
    public boolean canCache() {
        return true;
    }
}
