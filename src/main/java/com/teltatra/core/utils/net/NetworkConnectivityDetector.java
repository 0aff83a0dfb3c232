package com.teltatra.core.utils.net;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.teltatra.core.base.ContextHolder;

/**
 * Asks the connectivity service whether the active network reaches the internet. Mode 2 trusts the
 * app's own view (a connected network with internet capability), any other mode waits for the
 * system's validation of the network.
 */
public class NetworkConnectivityDetector {

    public static boolean isNetworkReachable(int mode) {
        ConnectivityManager cm = NetStateUtils.getConnectivityManager(ContextHolder.getAppContext());
        if (cm == null || !NetStateUtils.isNetworkAble(ContextHolder.getAppContext())) {
            return false;
        }
        Network network = cm.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : cm.getNetworkCapabilities(network);
        if (capabilities == null) {
            return false;
        }
        return capabilities.hasCapability(mode == 2 ? NetworkCapabilities.NET_CAPABILITY_INTERNET
                : NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
}
