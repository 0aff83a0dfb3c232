/*
 * Runs after a TUP call finishes to report its network quality through TupRequestListener. It
 * checks reachability, takes the response's Location header only when reachable, and reads the
 * current network mode. For a multi-request, it sends one report for each sub-request, with the
 * combined request's info merged in, and then one for the combined request. A single request is
 * reported with the extras it was given.
 */
package com.teltatra.basic;

import android.os.Bundle;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.utils.net.NetStateUtils;
import com.teltatra.core.utils.net.NetworkConnectivityDetector;
import com.teltatra.remoteconfig.RemoteConfig;
import com.teltatra.tup.ATUPRequest;
import com.teltatra.tup.TUPCall;
import com.teltatra.tup.TUPMultiRequest;
import com.teltatra.tup.TUPRequest;
import com.teltatra.tup.chain.TUPResponse;

import java.util.List;

class QualityReportTask implements Runnable {

    final TUPCall call;
    final TUPResponse response;
    final int type;
    final String tag;
    final Bundle extras;
    final TupRequestListener listener;

    QualityReportTask(TupRequestListener listener, TUPResponse response, TUPCall call,
                      int type, String tag, Bundle extras) {
        this.listener = listener;
        this.response = response;
        this.call = call;
        this.type = type;
        this.tag = tag;
        this.extras = extras;
    }

    @Override
    public void run() {
        String location = null;
        // The remote switch chooses detection mode 2 or 1, and the same mode is passed on with
        // every report.
        int mode = RemoteConfig.getInstance().getConfigEnable("open_self_network_detect_service", false) ? 2 : 1;
        boolean reachable = NetworkConnectivityDetector.isNetworkReachable(mode);
        // Location stays null when the network is unreachable or there is no response.
        if (reachable && response != null) {
            location = response.getHeader("Location");
        }

        ATUPRequest req = call.request();
        int networkMode = NetStateUtils.getNetworkMode(ContextHolder.getAppContext(), true);

        Bundle bundle;
        if (req instanceof TUPMultiRequest) {
            bundle = req.qualityInfo();
            // A multi-request without quality info reports nothing at all, not even the combined
            // report below.
            if (bundle == null) {
                return;
            }
            List<TUPRequest> list = ((TUPMultiRequest) req).requests();
            if (list != null) {
                for (TUPRequest item : list) {
                    if (item == null) {
                        continue;
                    }
                    Bundle ext = item.qualityInfo();
                    // putAll lets the combined request's values replace sub-request keys with the
                    // same name.
                    ext.putAll(bundle);

                    // drop the package sizes of the combined request
                    ext.remove("req_package_size");
                    // Package sizes belong to the combined request, so each sub-report drops them.
                    ext.remove("rsp_package_size");

                    // tag with the sub request's server and function
                    ext.putString("server_name", item.serverName());
                    ext.putString("func_name", item.funcName());

                    // Sub-reports use an empty tag; only the final report carries this task's tag.
                    listener.reportQuality(ext, reachable, type, "", networkMode, mode, location, null, null);
                }
            }
        } else {
            bundle = extras;
        }

        // For a multi-request, this sends the combined request's own info after its sub-reports.
        listener.reportQuality(bundle, reachable, type, tag, networkMode, mode, location, null, null);
    }
}
