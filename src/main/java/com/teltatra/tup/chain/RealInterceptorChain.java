/*
 * Walks an ordered list of interceptors. Each chain object stands at one index, and proceed()
 * hands the interceptor at that index a fresh chain positioned one step further. Request, client,
 * call and listener travel unchanged to every link, so an interceptor can call proceed() more than
 * once to rerun everything after it. The last interceptor must return a response without
 * proceeding.
 */
package com.teltatra.tup.chain;

import com.teltatra.tup.TUPCall;
import com.teltatra.tup.TUPEventListener;
import com.teltatra.tup.TUPInterceptor;
import com.teltatra.tup.TUPRequestClient;

import java.io.IOException;
import java.util.List;

public final class RealInterceptorChain implements TUPInterceptor.Chain {
    private final List<TUPInterceptor> interceptors;
    private final int index;
    private final RequestContext request;
    private final TUPCall call;
    private final TUPEventListener eventListener;

    private final TUPRequestClient client;

    public RealInterceptorChain(
            List<TUPInterceptor> interceptors,
            int index,
            RequestContext request,
            TUPRequestClient client,
            TUPCall call,
            TUPEventListener eventListener) {
        this.interceptors = interceptors;
        this.index = index;
        this.request = request;
        this.call = call;
        this.eventListener = eventListener;
        this.client = client;
    }

    @Override
    public TUPRequestClient client() {
        return client;
    }

    @Override
    public TUPResponse proceed() throws IOException {
        // Proceeding past the end is treated as a programming error; with three interceptors, a
        // chain at index 3 throws.
        if (index >= interceptors.size()) throw new AssertionError();
        // Building a new chain leaves this one unchanged, so repeated proceed() calls on it
        // restart from the same index.
        RealInterceptorChain next = new RealInterceptorChain(interceptors, index + 1, request, client, call, eventListener);
        TUPInterceptor interceptor = interceptors.get(index);
        TUPResponse response = interceptor.intercept(next);
        // Rejecting null here lets callers further up dereference the result without checking.
        if (response == null) {
            throw new NullPointerException("interceptor " + interceptor + " returned null");
        }
        return response;
    }

    @Override
    public RequestContext request() {
        return request;
    }
}
