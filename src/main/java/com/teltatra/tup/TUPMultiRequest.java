/*
 * Bundles several TUPRequests into one call. encode joins each sub-request's packet in list order,
 * and getPacketNum tells how many packets that makes. The shared transformer fans out to each
 * sub-request's own handler: parse collects every sub-result in a map keyed by the request,
 * onSuccess hands each its result, and onFailure passes the call's failure to all of them. The
 * observer, when set, is told after the sub-requests.
 */
package com.teltatra.tup;

import com.teltatra.tup.chain.ResponsePacket;
import com.teltatra.tup.chain.ResultHandler;
import com.teltatra.tup.chain.TUPException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Several requests sent in one call, one packet each. Each request's callback gets its own result,
 * then the observer hears of the whole.
 */
public class TUPMultiRequest extends ATUPRequest {
    private final String name;
    private final List<TUPRequest> requests = new ArrayList<>();
    private TUPMultiRequestObserver observer;

    private final ResultHandler<Object> transformer = new ResultHandler<Object>() {
        @Override
        public Object parse(ATUPRequest request, List<ResponsePacket> packets) {
            // Each sub-request's parse scans the whole packet list and picks its own packet by
            // request id. A sub-request with no match is stored with a null value.
            Map<TUPRequest, Object> results = new HashMap<>();
            for (TUPRequest item : requests) {
                results.put(item, item.transformer().parse(item, packets));
            }
            return results;
        }

        @Override
        public void onFailure(ATUPRequest request, int statusCode, Throwable err) {
            for (TUPRequest item : requests) {
                item.transformer().onFailure(item, statusCode, err);
            }
            if (observer != null) {
                observer.onFailure(TUPMultiRequest.this, statusCode, err);
            }
        }

        @Override
        public void onSuccess(ATUPRequest request, Object response) {
            Map<TUPRequest, Object> results = (Map<TUPRequest, Object>) response;
            for (TUPRequest item : requests) {
                Object result = results.get(item);
                if (result != null) {
                    item.transformer().onSuccess(item, result);
                } else {
                    // A null result is reported to that sub-request alone as failure -3102. This
                    // covers no matching packet, no response template, or no struct of that name.
                    // The batch as a whole still reaches observer.onSuccess.
                    item.transformer().onFailure(item, -3102, new TUPException(-3102, "decode failed"));
                }
            }
            if (observer != null) {
                observer.onSuccess(TUPMultiRequest.this);
            }
        }
    };

    public TUPMultiRequest(String name) {
        this.name = name;
    }

    public TUPMultiRequest observer(TUPMultiRequestObserver observer) {
        this.observer = observer;
        return this;
    }

    public TUPMultiRequest addRequest(TUPRequest request) {
        requests.add(request);
        return this;
    }

    public List<TUPRequest> requests() {
        return requests;
    }

    @Override
    public byte[] encode(Map<String, String> contextData) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (TUPRequest request : requests) {
            // Every packet starts with its own 4-byte length, so the joined bytes can be split
            // again. The same contextData goes into each packet.
            byte[] packet = request.encode(contextData);
            out.write(packet, 0, packet.length);
        }
        return out.toByteArray();
    }

    @Override
    public int getPacketNum() {
        return requests.size();
    }

    @Override
    public ResultHandler<Object> transformer() {
        return transformer;
    }

    public String name() {
        return name;
    }
}
