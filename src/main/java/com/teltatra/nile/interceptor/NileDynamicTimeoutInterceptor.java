package com.teltatra.nile.interceptor;

import com.teltatra.nile.NileRequest;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Applies the connect, read and write timeouts of the {@link NileRequest} to its call.
 */
public class NileDynamicTimeoutInterceptor implements Interceptor {

  @Override
  public Response intercept(Chain chain) throws IOException {
    NileRequest request = chain.request().tag(NileRequest.class);
    return chain.withConnectTimeout(request.connectTimeout(), TimeUnit.MILLISECONDS)
        .withReadTimeout(request.readTimeout(), TimeUnit.MILLISECONDS)
        .withWriteTimeout(request.writeTimeout(), TimeUnit.MILLISECONDS)
        .proceed(chain.request());
  }
}
