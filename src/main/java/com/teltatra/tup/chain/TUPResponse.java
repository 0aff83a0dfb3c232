/*
 * Holds one exchange's status code, error, decoded packets, raw headers and body. Every setter
 * returns this for chaining, and all but setBody are package-private, so only code in this package
 * fills in the rest.
 */
package com.teltatra.tup.chain;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class TUPResponse {
    private int statusCode;
    private Throwable error;
    private List<ResponsePacket> packets;
    private Map<String, List<String>> headers;
    private byte[] body;

    TUPResponse setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    TUPResponse setError(Throwable error) {
        this.error = error;
        return this;
    }

    TUPResponse setPackets(List<ResponsePacket> packets) {
        this.packets = packets;
        return this;
    }

    TUPResponse setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
        return this;
    }

    public TUPResponse setBody(byte[] body) {
        this.body = body;
        return this;
    }

    /**
     * Returns the first value stored under the exact key, or null when headers are absent, the
     * name is missing or its list is empty.
     */
    public String getHeader(String headerName) {
        if (headers != null) {
            List<String> strings = headers.get(headerName);
            if (strings != null && strings.size() > 0) {
                return strings.get(0);
            }
        }
        return null;
    }

    public byte[] getBody() {
        return body;
    }
    public int getStatusCode() {
        return statusCode;
    }

    public Throwable getError() {
        return error;
    }

    /**
     * Only exactly 200 counts. Other 2xx codes, and the 700 to 702 codes retried upstream, are
     * failures.
     */
    public boolean isSuccessful(){
        return statusCode == HttpURLConnection.HTTP_OK;
    }

    /**
     * Package-private and possibly null; RetryPolicyInterceptor reads it to apply rate limits.
     */
    List<ResponsePacket> getPackets() {
        return packets;
    }
}
