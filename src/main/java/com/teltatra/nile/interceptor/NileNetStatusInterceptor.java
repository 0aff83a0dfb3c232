package com.teltatra.nile.interceptor;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.utils.net.NetStateUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Fails a request at once, with an IOException, when the device has no connected network.
 */
public class NileNetStatusInterceptor implements Interceptor {

  @Override
  public Response intercept(Chain chain) throws IOException {
    if (!NetStateUtils.isNetworkAble(ContextHolder.getAppContext())) {
      throw new IOException("network is not available");
    }
    return chain.proceed(chain.request());
  }
}
