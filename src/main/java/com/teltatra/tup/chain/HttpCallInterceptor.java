package com.teltatra.tup.chain;

import android.text.TextUtils;

import com.teltatra.nile.NileCall;
import com.teltatra.nile.NileRequest;
import com.teltatra.nile.NileResponse;
import com.teltatra.tup.TUPHeader;
import com.teltatra.tup.TUPInterceptor;
import com.teltatra.tup.policy.TUPPolicy;
import com.teltatra.tup.policy.TUPTimeout;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Innermost step of the chain. It POSTs the already encoded body through the Nile client and
 * copies the code, headers and body into a TUPResponse.
 */
public class HttpCallInterceptor implements TUPInterceptor {

    private volatile NileCall call;

    volatile boolean canceled = false;

    /**
     * The field is read once into a local, so the null check and the cancel act on the same
     * NileCall. The flag is set first, so the failure the cancel causes is seen as a cancel, and
     * even when no call exists yet, so a later intercept still stops.
     */
    public void cancel() {
        canceled = true;
        NileCall current = call;
        if (current != null) {
            current.cancel();
        }
    }

    @Override
    public TUPResponse intercept(Chain chain) throws IOException {
        RequestContext request = chain.request();
        // A cancel that arrives before the NileCall is built has nothing to abort, so the flag is
        // checked here.
        if (canceled) {
            throw new TUPException(-5001, "Canceled : " + request.getRequest().requestId());
        }

        TUPPolicy policy = chain.client().policyDispatcher().findPolicy(request.getRequest());
        TUPTimeout timeout = policy.getTimeout(request.getRequest());

        NileRequest nileRequest = NileRequest.post(request.getUrl())
                .body(request.getBody())
                .withReadTimeout(timeout.readTimeout, TimeUnit.MILLISECONDS)
                .withConnectTimeout(timeout.connectTimeout, TimeUnit.MILLISECONDS)
                .withRetryTimes(policy.getRetryNum())
                .eventListener(new QualityEventListener(request));

        HashMap<String, TUPHeader> headers = request.getHeaders();
        if (headers != null) {
            for (Map.Entry<String, TUPHeader> entry : headers.entrySet()) {
                TUPHeader header = entry.getValue();
                if (header != null) {
                    // The encrypted value is sent when it is non-empty. Otherwise the plain value
                    // goes out.
                    nileRequest.header(header.name(), TextUtils.isEmpty(header.encryptValue()) ? header.value() : header.encryptValue());
                }
            }
        }
        call = chain.client().httpClient().newCall(nileRequest);
        // A cancel that came while the call was built may have found no call to abort.
        if (canceled) {
            call.cancel();
        }
        TUPResponse chainResponse = new TUPResponse();

        NileResponse nileResponse;
        try {
            nileResponse = call.execute();
        } catch (Throwable throwable) {
            // After a cancel, any failure from execute is reported as -5001 instead of the
            // underlying error.
            if (canceled) {
                throw new TUPException(-5001, "Canceled : " + request.getRequest().requestId());
            } else {
                throw throwable;
            }
        }

        if (canceled && nileResponse == null) {
            throw new TUPException(-5001, "Canceled : " + request.getRequest().requestId());
        }

        if (nileResponse == null) {
            throw new TUPException(-5000, "http response is null");
        }
        chainResponse.setStatusCode(nileResponse.code());
        chainResponse.setHeaders(nileResponse.headers());
        // The body is read fully into memory before the response is closed.
        try {
            chainResponse.setBody(nileResponse.bytes());
        } finally {
            nileResponse.close();
        }
        return chainResponse;
    }
}
