/*
 * Records timing and connection details of one HTTP attempt into the request's qualityInfo as the
 * Nile client reports events; HttpCallInterceptor makes a new listener for each pass. Each start
 * callback stores an elapsedRealtime stamp in a field. The matching end callback writes the
 * elapsed milliseconds only if that stamp was set, so an end without its start records nothing.
 * Every override calls super first.
 */
package com.teltatra.tup.chain;

import android.os.SystemClock;

import com.teltatra.nile.NileEventListener;
import com.teltatra.nile.NileRequest;
import com.teltatra.nile.dns.NileDnsData;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

public class QualityEventListener extends NileEventListener {

    private RequestContext request;

    public QualityEventListener(RequestContext request) {
        this.request = request;
    }

    /**
     * Returns the first value for key, or null when the map, the entry or its list is missing or
     * empty; the key is looked up exactly as written.
     */
    private String getFirstHeader(String key, Map<String, List<String>> map) {
        if (map == null) {
            return null;
        }
        List<String> value = map.get(key);
        if (value == null || value.size() == 0) {
            return null;
        }
        return value.get(0);
    }

    /**
     * Zero means the start event has not been seen; the stamps are never cleared, so a later start
     * overwrites the earlier one.
     */
    private long dnsStartTime;
    private long connectStartTime;
    private long sendStartTime;

    @Override
    public void connectEnd(NileRequest request, InetSocketAddress address, NileDnsData dns) {
        super.connectEnd(request, address, dns);
        if (connectStartTime != 0) {
            // Example: connectStart at 1000 ms and connectEnd at 1150 ms store connect_time 150.
            int connectionTime = (int) (SystemClock.elapsedRealtime() - connectStartTime);
            this.request.getRequest().qualityInfo().putInt("connect_time", connectionTime);
        }
    }

    @Override
    public void connectStart(NileRequest request, InetSocketAddress address, NileDnsData dns) {
        super.connectStart(request, address, dns);
        connectStartTime = SystemClock.elapsedRealtime();

        if (address != null && address.getAddress() != null) {
            this.request.getRequest().qualityInfo().putString("ip", address.getAddress().getHostAddress());
        }

        if (dns != null) {
            // Written on each connect, so a later connect through the same listener overwrites ip,
            // dns_type and is_cached_dns.
            this.request.getRequest().qualityInfo().putString("dns_type", dns.from);
            this.request.getRequest().qualityInfo().putBoolean("is_cached_dns", dns.isCached);
        }
    }

    @Override
    public void dnsEnd(NileRequest request, String host, List<InetAddress> addresses) {
        super.dnsEnd(request, host, addresses);
        if (dnsStartTime != 0) {
            int dnsTime = (int) (SystemClock.elapsedRealtime() - dnsStartTime);
            this.request.getRequest().qualityInfo().putInt("dns_time", dnsTime);
        }
    }

    @Override
    public void dnsStart(NileRequest request, String host) {
        super.dnsStart(request, host);
        dnsStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void requestBodyEnd(NileRequest request, long byteCount) {
        super.requestBodyEnd(request, byteCount);
        this.request.getRequest().qualityInfo().putLong("req_package_size", byteCount);
    }

    @Override
    public void requestRetry(NileRequest request, int retryTimes) {
        super.requestRetry(request, retryTimes);
        // Counts retries by reading the stored value, 0 if absent, and writing it back plus one;
        // retryTimes itself is not used.
        int retry = this.request.getRequest().qualityInfo().getInt("retry_num", 0);
        this.request.getRequest().qualityInfo().putInt("retry_num", retry + 1);
    }

    @Override
    public void responseBodyEnd(NileRequest request, long byteCount) {
        super.responseBodyEnd(request, byteCount);
        this.request.getRequest().qualityInfo().putLong("rsp_package_size", byteCount);

        // read_time runs from sendDataStart to the end of the response body, so it covers the wait
        // for the server as well as the read.
        if (sendStartTime != 0) {
            int readTime = (int) (SystemClock.elapsedRealtime() - sendStartTime);
            this.request.getRequest().qualityInfo().putInt("read_time", readTime);
        }
    }

    @Override
    public void responseHeadersEnd(NileRequest request, Map<String, List<String>> responseHeaders) {
        super.responseHeadersEnd(request, responseHeaders);
        // Each of these trace headers is copied under its own name only when present.
        String amzn_id = getFirstHeader("X-Amz-Cf-Id", responseHeaders);
        if (amzn_id != null) {
            this.request.getRequest().qualityInfo().putString("X-Amz-Cf-Id", amzn_id);
        }

        String amzn_trace_id = getFirstHeader("X-Amzn-Trace-Id", responseHeaders);
        if (amzn_trace_id != null) {
            this.request.getRequest().qualityInfo().putString("X-Amzn-Trace-Id", amzn_trace_id);
        }

        String akamai_request_id = getFirstHeader("X-Akamai-Request-ID", responseHeaders);
        if (akamai_request_id != null) {
            this.request.getRequest().qualityInfo().putString("X-Akamai-Request-ID", akamai_request_id);
        }
    }

    @Override
    public void sendDataStart(NileRequest request) {
        super.sendDataStart(request);
        sendStartTime = SystemClock.elapsedRealtime();
    }
}
