package com.teltatra.nile.interceptor;

import com.teltatra.nile.NileRequest;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Sends the request again after an IOException, up to the {@link NileRequest}'s retry count, and
 * tells its event listener before each retry. The last IOException is thrown when none is left.
 */
public class NileRetryInterceptor implements Interceptor {

  @Override
  public Response intercept(Chain chain) throws IOException {
    NileRequest request = chain.request().tag(NileRequest.class);
    int retried = 0;
    while (true) {
      try {
        return chain.proceed(chain.request());
      } catch (IOException e) {
        if (retried >= request.retryTimes()) {
          throw e;
        }
        retried++;
        if (request.eventListener() != null) {
          request.eventListener().requestRetry(request, retried);
        }
      }
    }
  }
}
