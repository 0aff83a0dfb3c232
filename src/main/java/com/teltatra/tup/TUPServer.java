package com.teltatra.tup;

/**
 * The URLs a call may be sent to: the server, the one for retries and the one used after a
 * suspected man-in-the-middle answer.
 */
public class TUPServer {
    private String server;
    private String retryServer;
    private String mitmRetryServer;

    public TUPServer server(String url) {
        server = url;
        return this;
    }

    public String server() {
        return server;
    }

    public TUPServer retryServer(String url) {
        retryServer = url;
        return this;
    }

    public String retryServer() {
        return retryServer;
    }

    public TUPServer mitmRetryServer(String url) {
        mitmRetryServer = url;
        return this;
    }

    public String mitmRetryServer() {
        return mitmRetryServer;
    }
}
