/*
 * Mutable per-request state that interceptors share: the URL, body and headers for one
 * ATUPRequest. setServer picks the URL according to the retry mode, appendParams adds query
 * parameters, and reset rebuilds the URL and restores headers stored by saveHeaders so a resend
 * starts from the same base. Retry counts and the URL are recorded in the request's quality info.
 * setServer must run before reset, since resolving the URL reads the server.
 */
package com.teltatra.tup.chain;

import android.text.TextUtils;

import com.teltatra.core.utils.AssertUtils;
import com.teltatra.core.utils.UrlUtils;
import com.teltatra.tup.ATUPRequest;
import com.teltatra.tup.TUPHeader;
import com.teltatra.tup.TUPServer;

import java.util.HashMap;

public class RequestContext {
    private String url;
    private byte[] body;
    private HashMap<String, TUPHeader> headers;
    private final ATUPRequest request;
    private HashMap<String, TUPHeader> savedHeaders;
    private TUPServer server;
    /**
     * 0 means no retry; any value other than 1 or 2 resolves to the main server.
     */
    private int retryMode = 0;

    public RequestContext(ATUPRequest request) {
        this.request = request;
        // Headers are keyed by name, so a later addHeader with the same name replaces these
        // defaults.
        addHeader("Accept", "*/*");
        addHeader("Content-Type", "application/multipart-formdata");
        addHeader("Accept-Encoding", "identity");
    }

    // Mode 1 uses the retry server, mode 2 the MITM retry server; falls back to the main server.
    private String resolveUrl() {
        switch (retryMode) {
            case 1:
                // A null or empty retry address leaves the switch and falls back to the main
                // server.
                String retryUrl = server.retryServer();
                if (!TextUtils.isEmpty(retryUrl)){
                    return retryUrl;
                }
                break;
            case 2:
                String mitmUrl = server.mitmRetryServer();
                if (!TextUtils.isEmpty(mitmUrl)){
                    return mitmUrl;
                }
                break;
        }
        return server.server();
    }

    /**
     * Only stored here; the URL changes on the next setServer or reset, which resolve it.
     */
    public RequestContext setRetryMode(int retryMode) {
        this.retryMode = retryMode;
        return this;
    }

    /**
     * A null header is ignored and the map is created lazily on first insert. Only this overload
     * is synchronized.
     */
    synchronized public RequestContext addHeader(TUPHeader header) {
        if (header == null) {
            return this;
        }
        if (headers == null) {
            headers = new HashMap<>();
        }
        if (header != null) {
            headers.put(header.name(), header);
        }
        return this;
    }

    public RequestContext setServer(TUPServer server) {
        this.server = server;
        url = resolveUrl();
        // Records the main server even when a retry URL was chosen; reset records the resolved URL
        // instead.
        request.qualityInfo().putString("url", server.server());
        return this;
    }

    public RequestContext appendParams(String params) {
        // Appends to the current URL, so parameters added before a reset are lost when reset
        // resolves the URL again.
        url = UrlUtils.addParamsToUrl(url, params);
        return this;
    }

    public RequestContext addHeader(String key, String value) {
        AssertUtils.notEmpty(key, "key must not be null or empty.");
        addHeader(new TUPHeader(key, value, TUPHeader.VALUE_TYPE_NORMAL_STRING, false));
        return this;
    }

    public RequestContext setBody(byte[] body) {
        this.body = body;
        return this;
    }

    public byte[] getBody() {
        return body;
    }

    public HashMap<String, TUPHeader> getHeaders() {
        return headers;
    }

    public ATUPRequest getRequest() {
        return request;
    }

    /**
     * Without saved headers the map is emptied, constructor defaults included; with them it is
     * replaced by the saved copy. The body is always cleared and must be set again before
     * resending.
     */
    public void reset() {
        if (savedHeaders == null) {
            if (this.headers != null) {
                this.headers.clear();
            }
        }
        if (this.headers != null && this.savedHeaders != null) {
            this.headers.clear();
            this.headers.putAll(this.savedHeaders);
        }
        url = resolveUrl();
        request.qualityInfo().putString("url", url);
        body = null;
    }

    public void incrementRetryNum() {
        // Starts from 0 when absent, so the first retry stores 1.
        int num = getRequest().qualityInfo().getInt("retry_num", 0);
        getRequest().qualityInfo().putInt("retry_num", num + 1);
    }

    public void saveHeaders() {
       if (headers != null){
            // The map is new, but it holds the same TUPHeader objects.
            this.savedHeaders = new HashMap<>(headers);
       }
    }

    public String getUrl() {
        return url;
    }
}
