package com.teltatra.nile;

import com.teltatra.core.utils.AssertUtils;
import com.teltatra.nile.dns.NileDefaultDns;
import com.teltatra.nile.dns.NileDns;
import com.teltatra.nile.dns.NileDnsProxy;
import com.teltatra.nile.event.NileClientEventProxy;
import com.teltatra.nile.interceptor.NileDynamicTimeoutInterceptor;
import com.teltatra.nile.interceptor.NileNetStatusInterceptor;
import com.teltatra.nile.interceptor.NileRetryInterceptor;
import com.teltatra.nile.transformer.NileTransformer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 网络请求的入口类，此类配置了网络请求的超时时间、DNS等
 *
 */
public class NileHttpClient {

  /**
   * Volatile so the double-checked locking in getInstance never publishes a half-built client.
   */
  private static volatile NileHttpClient sInstance;
  /**
   * One proxy is shared by every client built with the default constructor, so setDns changes DNS
   * for all of them at once.
   */
  private static NileDnsProxy sDnsProxy = new NileDnsProxy(new NileDefaultDns());
  private OkHttpClient mClient;

  /**
   * 使用默认的超时连接时间、读取时间，初始化NilHttpClient类。
   */
  private NileHttpClient() {
    OkHttpClient.Builder builder = new OkHttpClient.Builder();

    builder.dns(sDnsProxy);
    // OkHttp's own silent retry is off, so repeated attempts come only from interceptors such as
    // NileRetryInterceptor.
    builder.retryOnConnectionFailure(false);
    builder.eventListener(new NileClientEventProxy(sDnsProxy));
    // Keeps at most 10 idle connections, each evicted after 30 seconds idle.
    builder.connectionPool(new ConnectionPool(10, 30, TimeUnit.SECONDS));
    // Application interceptors run in the order added, so the net status check wraps the timeout
    // interceptor, which wraps the retry interceptor.
    builder.addInterceptor(new NileNetStatusInterceptor());
    builder.addInterceptor(new NileDynamicTimeoutInterceptor());
    builder.addInterceptor(new NileRetryInterceptor());
    // Restricts the client to HTTP/1.1, so HTTP/2 is never negotiated. OkHttp requires HTTP/1.1 to
    // be in this list.
    builder.protocols(Collections
            .unmodifiableList(Arrays.asList(Protocol.HTTP_1_1)));
    mClient = builder.build();
  }

  /**
   * 使用传入的okhttp客户端，初始化NilHttpClient对象。
   *
   * @param okHttpClient {@link OkHttpClient}
   */
  private NileHttpClient(OkHttpClient okHttpClient) {
    mClient = okHttpClient;
  }

  /**
   * 仅使用默认处理创建部分功能支持的NilHttpClient。
   *
   * @return
   */
  public static NileHttpClient getInstance() {
    if (sInstance == null) {
      synchronized (NileHttpClient.class) {
        if (sInstance == null) {
          // The second null check inside the lock stops two threads from each building a client.
          sInstance = new NileHttpClient();
        }
      }
    }
    return sInstance;
  }

  /**
   * 创建一个新的NilHttpClient对象
   *
   * @return {@link NileHttpClient}
   */
  public static NileHttpClient newInstance() {
    // Gets its own OkHttpClient and connection pool but still shares the static DNS proxy.
    return new NileHttpClient();
  }

  /**
   * 使用传入的okHttpClient创建一个新的NilHttpClient对象。
   *
   * @param okHttpClient {@link OkHttpClient}
   * @return {@link NileHttpClient}
   */
  public static NileHttpClient newInstance(OkHttpClient okHttpClient) {
    AssertUtils.notNull(okHttpClient, "OkHttpClient must not be null.");
    // The given client is used as is: none of the default DNS, interceptor, pool or protocol
    // settings are applied.
    return new NileHttpClient(okHttpClient);
  }

  /**
   * 应用DNS配置
   *
   * @param nileDns DNS配置
   */
  public static void setDns(NileDns nileDns) {
    AssertUtils.notNull(nileDns, "NileDns config must not be null.");
    sDnsProxy.setDns(nileDns);
  }

  /**
   * 发起HTTP请求。
   *
   * @param request 一条完整的http请求
   * @return
   * @throws IOException
   */
  public NileResponse request(NileRequest request) throws IOException {
    AssertUtils.notNull(request, "request must not be null.");
    Request okRequest = request.createOkRequest();
    // Blocks until the response arrives. The caller owns the returned NileResponse and must close
    // it.
    Response response = sendOkRequest(okRequest);
    return new NileResponse(response);
  }

  /**
   * 发送请求，并使用transformer对请求响应结果进行转换。
   *
   * @param request {@link NileRequest}
   * @param transformer 请求结果转换工具
   * @param <Result> 类型
   * @return
   * @throws IOException
   */
  public <Result> Result request(NileRequest request, NileTransformer<Result> transformer)
      throws IOException {
    Request okRequest = request.createOkRequest();
    Response resp = sendOkRequest(okRequest);
    NileResponse response = new NileResponse(resp);
    // An unsuccessful response yields null without calling the transformer. The response is closed
    // after transform returns or throws, so the transformer must read everything it needs first.
    Result result = null;
    try {
      if (response.successful()) {
        result = transformer.transform(response);
      }
    } finally {
      response.close();
    }
    return result;
  }

  /**
   * 创建一个NilCall对象。后续可以调用{@link NileCall#execute()}或{@link NileCall#enqueue(ExecutorService,
   * NileCallback)}来复制发起同步请求或异步请求。
   *
   * @param request {@link NileRequest}
   * @return {@link NileCall}
   * @throws IOException
   */
  public NileCall newCall(NileRequest request) throws IOException {
    Request okRequest = request.createOkRequest();
    // Nothing is sent yet; the request only goes out when the returned call is executed.
    return new NileRealCall(mClient.newCall(okRequest));
  }

  /**
   * 发送请求
   *
   * @param okRequest {@link Request}
   * @return {@link Response}
   * @throws IOException
   */
  private Response sendOkRequest(Request okRequest) throws IOException {
    Call call = mClient.newCall(okRequest);
    return call.execute();
  }
}
