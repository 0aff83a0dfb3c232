package com.teltatra.basic;

import android.os.Bundle;

import com.teltatra.analytics.AnalyticManager;
import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.teltatra.tup.ATUPRequest;
import com.teltatra.tup.TUPCall;
import com.teltatra.tup.TUPEventListener;
import com.teltatra.tup.TUPMultiRequest;
import com.teltatra.tup.TUPRequest;
import com.teltatra.tup.chain.TUPResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * After each TUP call, measures the network off the calling thread (QualityReportTask) and records
 * the call's quality as one analytics event. The analytics uploads themselves are left out: their
 * report would be one more upload to report.
 */
class TupRequestListener extends TUPEventListener {
    static final String EVENT_QUALITY = "TUP_REQUEST_QUALITY";

    @Override
    public void callSucceeded(TUPCall call) {
        report(call, null, 0);
    }

    @Override
    public void callFailed(TUPCall call, int statusCode, Throwable error, TUPResponse response) {
        report(call, response, statusCode);
    }

    private void report(TUPCall call, TUPResponse response, int code) {
        ATUPRequest request = call.request();
        String tag = request instanceof TUPRequest
                ? ((TUPRequest) request).serverName() + "/" + ((TUPRequest) request).funcName()
                : request instanceof TUPMultiRequest ? ((TUPMultiRequest) request).name() : "";
        if (tag.startsWith("AnalyticReport/")) {
            return;
        }
        CVExecutorSupplier.forBackgroundTasks().execute(
                new QualityReportTask(this, response, call, code, tag, request.qualityInfo()));
    }

    /**
     * @param code     0 for a call that succeeded, else its error code
     * @param tag      servant/function of the call, the batch's name, or "" for a request of a batch
     * @param extraKey an extra param of the event, with extraValue; none when null
     */
    void reportQuality(Bundle info, boolean reachable, int code, String tag, int networkMode, int detectMode,
                       String location, String extraKey, String extraValue) {
        Map<String, String> params = new HashMap<>();
        for (String key : info.keySet()) {
            params.put(key, String.valueOf(info.get(key)));
        }
        params.put("reachable", String.valueOf(reachable));
        params.put("code", String.valueOf(code));
        params.put("tag", tag);
        params.put("network_mode", String.valueOf(networkMode));
        params.put("detect_mode", String.valueOf(detectMode));
        if (location != null) {
            params.put("location", location);
        }
        if (extraKey != null) {
            params.put(extraKey, extraValue);
        }
        AnalyticManager.getInstance().userBehaviorStatistics(EVENT_QUALITY, params);
    }
}
