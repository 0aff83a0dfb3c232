/*
 * Runs one TUP request through an ordered interceptor chain and turns the outcome into a parsed
 * object or a failure report. execute does this on the caller's thread and returns the result;
 * enqueue hands an AsyncCall to the request's policy, which passes results back through
 * policy.delivery. Both paths add the config's base and common headers, build the chain, parse the
 * packets with the request's transformer and notify the event listener. Both then report the final
 * code and elapsed time to the policy. A call may start only once, and cancel reaches only the
 * HTTP step.
 */
package com.teltatra.tup.chain;

import android.os.SystemClock;

import com.teltatra.core.threadpool.PriorityComparable;
import com.teltatra.tup.ATUPRequest;
import com.teltatra.tup.TUPCall;
import com.teltatra.tup.TUPConfig;
import com.teltatra.tup.TUPEventListener;
import com.teltatra.tup.TUPHeader;
import com.teltatra.tup.TUPInterceptor;
import com.teltatra.tup.TUPRequestClient;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class RealCall implements TUPCall {

    final TUPRequestClient client;

    final RequestContext originalRequest;

    /**
     * One per call, so cancel on this call sets the flag on the same instance the chain uses.
     */
    final HttpCallInterceptor networkInterceptor;

    /**
     * Shared with PacketDecodeInterceptor so its fallback decode can use the encryptor this step
     * prepared.
     */
    final RsaInterceptor encryptInterceptor;

    private TUPEventListener eventListener;

    private boolean executed;

    private RealCall(TUPRequestClient client, RequestContext originalRequest) {
        this.client = client;
        this.originalRequest = originalRequest;
        this.networkInterceptor = new HttpCallInterceptor();
        this.encryptInterceptor = new RsaInterceptor();
    }

    /**
     * The listener is taken from the client at creation, so every event of this call goes to that
     * one listener.
     */
    public static RealCall newCall(TUPRequestClient client, RequestContext originalRequest) {
        RealCall call = new RealCall(client, originalRequest);
        call.eventListener = client.eventListener();
        return call;
    }

    /**
     * Never throws for chain errors: they become a status code and error on a fresh response, so
     * callers check isSuccessful. Step order, outermost first: client interceptors, protocol, MITM
     * retry, packet encode and decode, gzip, RSA, HTTP.
     */
    TUPResponse getResponseWithInterceptorChain() {

        int code = -5000;
        Throwable error = null;

        long requestTime = SystemClock.elapsedRealtime();
        TUPResponse response = new TUPResponse();

        originalRequest.saveHeaders();

        try {

            List<TUPInterceptor> interceptors = new ArrayList<>();
            interceptors.addAll(client.interceptors());

            interceptors.add(ProtocolInterceptor.getInstance());
            interceptors.add(MitmRetryInterceptor.getInstance());
            interceptors.add(new PacketDecodeInterceptor(encryptInterceptor));
            interceptors.add(GzipInterceptor.getInstance());
            interceptors.add(encryptInterceptor);
            interceptors.add(networkInterceptor);

            TUPInterceptor.Chain chain = new RealInterceptorChain(
                    interceptors,
                    0,
                    originalRequest,
                    client,
                    this,
                    eventListener);
            response = chain.proceed();
        } catch (TUPException e) {
            error = e;
            code = e.getCode();
        } catch (UnknownHostException e) {
            code = -2002;
            error = e;
        } catch (ProtocolException e) {
            code = -2007;
            error = e;
        } catch (ConnectException e) {
            code = -2008;
            error = e;
        } catch (SocketException e) {
            code = -2003;
            error = e;
        } catch (SocketTimeoutException e) {
            code = -2004;
            error = e;
        } catch (IOException e) {
            code = -2009;
            error = e;
        } catch (OutOfMemoryError e) {
            code = -2006;
            error = e;
        } catch (Throwable e) {
            error = e;
        }

        // Code and error are only set when the chain failed
        if (error != null) {
            response.setStatusCode(code);
            response.setError(error);
        }

        // request_time covers the whole chain, including any MITM retry, and is written whether
        // the chain failed or not.
        originalRequest.getRequest().qualityInfo().putInt("request_time", (int) (SystemClock.elapsedRealtime() - requestTime));

        return response;
    }

    @Override
    public void cancel() {
        networkInterceptor.cancel();
    }

    @Override
    public void enqueue() {
        synchronized (this) {
            // executed is shared with execute, so any second start on this call throws.
            if (executed) throw new IllegalStateException("Already Executed");
            executed = true;
        }
        eventListener.callStart(this);
        client.policyDispatcher().findPolicy(originalRequest.getRequest()).execute(new AsyncCall());
    }

    @Override
    public Object execute() {
        synchronized (this) {
            if (executed) throw new IllegalStateException("Already Executed");
            executed = true;
        }
        eventListener.callStart(this);

        long requestTime = SystemClock.elapsedRealtime();

        int code = -5000;
        try {
            TUPConfig config = client.config();
            if (config != null) {
                // Added on every start before the chain runs, base headers first, then common
                // ones.
                List<TUPHeader> baseHeaders = config.getBaseHeaders();
                if (baseHeaders != null) {
                    for (TUPHeader h : baseHeaders) {
                        originalRequest.addHeader(h);
                    }
                }
                List<TUPHeader> commonHeaders = config.getCommonHeaders();
                if (commonHeaders != null) {
                    for (TUPHeader h : commonHeaders) {
                        originalRequest.addHeader(h);
                    }
                }
            }

            TUPResponse chainResponse = getResponseWithInterceptorChain();
            // On failure the chain's own code, such as -2004, goes to callFailed and later to
            // onRequestFinished.
            code = chainResponse.getStatusCode();

            if (!chainResponse.isSuccessful()) {
                eventListener.callFailed(this, code, chainResponse.getError(), chainResponse);
                return null;
            }

            ATUPRequest request = originalRequest.getRequest();
            Object response = request.transformer().parse(request, chainResponse.getPackets());
            // A null parse counts as failure: the -3102 thrown here is caught below, so callFailed
            // gets a null response and the policy sees -3102.
            if (response == null) {
                throw new TUPException(-3102, "decode failed");
            }

            eventListener.callSucceeded(this);
            return response;
        } catch (TUPException e) {
            code = e.getCode();
            eventListener.callFailed(this, code, e, null);
            return null;
        } catch (Throwable throwable) {
            // Non-TUP errors from parsing or listeners are reported as -5000.
            code = -5000;
            eventListener.callFailed(this, code, throwable, null);
            return null;
        } finally {
            // Runs on every exit, including the null returns, with code left as the last value set
            // above.
            client.policyDispatcher().findPolicy(originalRequest.getRequest()).onRequestFinished(originalRequest.getRequest(), code, SystemClock.elapsedRealtime() - requestTime);
        }
    }

    @Override
    public ATUPRequest request() {
        return originalRequest.getRequest();
    }

    public final class AsyncCall implements Runnable, PriorityComparable {

        AsyncCall() {
        }

        @Override
        public int sequence() {
            return originalRequest.getRequest().requestId();
        }

        /**
         * Both deliver methods run the transformer callback first and the listener callback
         * second, inside a runnable handed to the policy's delivery.
         */
        void deliverFailure(final ATUPRequest request, final int code, final Throwable error, final TUPResponse response) {
            client.policyDispatcher().findPolicy(originalRequest.getRequest()).delivery(new Runnable() {
                @Override
                public void run() {
                    request.transformer().onFailure(request, code, error);
                    eventListener.callFailed(RealCall.this, code, error, response);
                }
            });
        }

        void deliverSuccess(final ATUPRequest request, final Object response) {
            client.policyDispatcher().findPolicy(originalRequest.getRequest()).delivery(new Runnable() {
                @Override
                public void run() {
                    request.transformer().onSuccess(request, response);
                    eventListener.callSucceeded(RealCall.this);
                }
            });
        }

        @Override
        public void run() {
            // Mirrors execute, except that results go through deliverSuccess or deliverFailure
            // instead of being returned, and a failed chain response is passed on to the failure
            // callback.
            int code = -5000;
            long requestTime = SystemClock.elapsedRealtime();
            try {
                TUPConfig config = client.config();
                if (config != null) {
                    List<TUPHeader> baseHeaders = config.getBaseHeaders();
                    if (baseHeaders != null) {
                        for (TUPHeader h : baseHeaders) {
                            originalRequest.addHeader(h);
                        }
                    }
                    List<TUPHeader> commonHeaders = config.getCommonHeaders();
                    if (commonHeaders != null) {
                        for (TUPHeader h : commonHeaders) {
                            originalRequest.addHeader(h);
                        }
                    }
                }

                TUPResponse chainResponse = getResponseWithInterceptorChain();
                code = chainResponse.getStatusCode();

                ATUPRequest req = originalRequest.getRequest();
                if (chainResponse.isSuccessful()) {
                    Object response = req.transformer().parse(req, chainResponse.getPackets());
                    if (response == null) {
                        throw new TUPException(-3102, "decode failed");
                    }

                    deliverSuccess(req, response);
                } else {
                    deliverFailure(req, code, chainResponse.getError(), chainResponse);
                }
            } catch (TUPException e) {
                code = e.getCode();
                deliverFailure(originalRequest.getRequest(), code, e, null);
            } catch (Throwable throwable) {
                code = -5000;
                deliverFailure(originalRequest.getRequest(), code, throwable, null);
            } finally {
                client.policyDispatcher().findPolicy(originalRequest.getRequest()).onRequestFinished(originalRequest.getRequest(), code, SystemClock.elapsedRealtime() - requestTime);
            }
        }

        @Override
        public Priority priority() {
            return client.policyDispatcher().findPolicy(originalRequest.getRequest()).priority();
        }
    }
}
