/*
 * Sets up a new RsaEncryptor on each pass: prepare gets the request and the client's RSA public
 * key before the inner call, and process gets the response after.
 */
package com.teltatra.tup.chain;

import com.teltatra.tup.TUPInterceptor;
import com.teltatra.tup.crypto.RsaEncryptor;

import java.io.IOException;

public class RsaInterceptor implements TUPInterceptor {

    RsaEncryptor encryptor;

    /**
     * Uses the encryptor from the latest intercept, which must have run first.
     */
    public void decryptResponse(RequestContext request, TUPResponse response) {
        encryptor.decrypt(request, response);
    }

    @Override
    public TUPResponse intercept(Chain chain) throws IOException {
        RequestContext request = chain.request();

        encryptor = new RsaEncryptor();
        encryptor.prepare(request, chain.client().rsaPublicKey());

        TUPResponse response = chain.proceed();
        encryptor.process(request, response);
        return response;
    }
}
