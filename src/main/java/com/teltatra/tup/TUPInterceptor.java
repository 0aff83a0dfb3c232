package com.teltatra.tup;

import com.teltatra.tup.chain.RequestContext;
import com.teltatra.tup.chain.TUPResponse;

import java.io.IOException;

/**
 * One step of a call's chain. It may change the request, proceed with the rest of the chain (once
 * or more) and change the response on its way back.
 */
public interface TUPInterceptor {
    TUPResponse intercept(Chain chain) throws IOException;

    interface Chain {
        TUPResponse proceed() throws IOException;

        RequestContext request();

        TUPRequestClient client();
    }
}
