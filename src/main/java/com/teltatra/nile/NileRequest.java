package com.teltatra.nile;

import com.teltatra.core.utils.AssertUtils;
import com.teltatra.nile.utils.NileStreamUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.ByteString;

/**
 * 一条HTTP请求，此类包含请求的请求方法，请求头等必要信息。
 *
 */
public class NileRequest {

  /**
   * 存储连接DNS数据的KEY
   */
  public static final String TAG_CONNECT_DNS_DATA = "tag_connect_dns_data";
  /**
   * 存储DNS数据的KEY
   */
  public static final String TAG_DNS_DATA_LIST = "tag_dns_data_list";
  /**
   * 请求中的HTTP请求方法
   */
  private final NileHttpMethod method;
  /**
   * 请求的URL地址
   */
  private final HttpUrl httpUrl;
  /**
   * 连接超时时长
   */
  private int connectTimeout = 30 * 1000;
  /**
   * 网络读取时长
   */
  private int readTimeout = 30 * 1000;
  /**
   * 网络写入时长
   */
  private int writeTimeout = 30 * 1000;
  /**
   * 重试次数
   */
  private int retryTimes = 0;
  /**
   * 请求头
   */
  private Map<String, String> headers;
  /**
   * 请求的query参数
   */
  private List<NileKeyValue> queries;
  /**
   * Form表单内容
   */
  private List<NileKeyValue> forms;
  /**
   * 上传文件时，存储文件的构造体
   */
  private List<NileBodyPart> parts;
  /**
   * 直接上传二进制数据
   */
  private byte[] body;
  /**
   * 存储事件监听器
   */
  private NileEventListener eventListener;
  /**
   * 上传进度监听器
   */
  private NileProgressListener progressListener;
  /**
   * 存储扩展信息
   */
  private HashMap<String, Object> tags;

  public NileRequest(NileHttpMethod method, String url) {
    AssertUtils.notNull(method, "http method can not be null");
    AssertUtils.notEmpty(url, "http url can not be null or empty");
    this.method = method;
    // HttpUrl.parse returns null for a string that is not a valid http or https URL; host() then
    // returns null.
    this.httpUrl = HttpUrl.parse(url);
  }

  /**
   * 根据指定的URL构建一个HEAD请求
   *
   * @param httpUrl url
   * @return
   */
  public static NileRequest head(String httpUrl) {
    return new NileRequest(NileHttpMethod.HEAD, httpUrl);
  }

  /**
   * 根据指定的URL构建一个GET请求
   *
   * @param httpUrl url
   * @return
   */
  public static NileRequest get(String httpUrl) {
    return new NileRequest(NileHttpMethod.GET, httpUrl);
  }

  /**
   * 根据指定的URL构建一个DELETE请求
   *
   * @param httpUrl url
   * @return
   */
  public static NileRequest delete(String httpUrl) {
    return new NileRequest(NileHttpMethod.DELETE, httpUrl);
  }

  /**
   * 根据url创建一个POST请求
   *
   * @param httpUrl url
   * @return
   */
  public static NileRequest post(String httpUrl) {
    return new NileRequest(NileHttpMethod.POST, httpUrl);
  }

  /**
   * 根据url创建一个PUT请求
   *
   * @param httpUrl url
   * @return
   */
  public static NileRequest put(String httpUrl) {
    return new NileRequest(NileHttpMethod.PUT, httpUrl);
  }

  /**
   * 监听请求的进度，当前支持监听通过form表单,文件等提交的数据。
   *
   * @param progressListener {@link NileProgressListener}
   * @return {@link NileRequest}
   */
  public NileRequest progressListener(NileProgressListener progressListener) {
    this.progressListener = progressListener;
    return this;
  }

  /**
   * 为请求配置连接服务器的超时时间。
   *
   * @param timeout 超时时间
   * @param unit 时间单位
   * @return {@link NileRequest}
   */
  public NileRequest withConnectTimeout(int timeout, TimeUnit unit) {
    // The stored value is in milliseconds, so withConnectTimeout(5, SECONDS) stores 5000.
    // checkDuration rejects negative durations.
    connectTimeout = Util.checkDuration("timeout", timeout, unit);
    return this;
  }

  /**
   * 获取连接超时时间
   *
   * @return
   */
  public int connectTimeout() {
    return this.connectTimeout;
  }

  public NileRequest withReadTimeout(int readTimeout, TimeUnit unit) {
    this.readTimeout = Util.checkDuration("timeout", readTimeout, unit);
    return this;
  }

  public int readTimeout() {
    return this.readTimeout;
  }

  public NileRequest withWriteTimeout(int writeTimeout, TimeUnit unit) {
    this.writeTimeout = Util.checkDuration("timeout", writeTimeout, unit);
    return this;
  }

  public int writeTimeout() {
    return this.writeTimeout;
  }

  public NileRequest withRetryTimes(int times) {
    // Stored as given, with no range check.
    this.retryTimes = times;
    return this;
  }

  public int retryTimes() {
    return this.retryTimes;
  }

  /**
   * 为请求添加请求头。
   *
   * @param key 请求头名称
   * @param value 请求头的值
   * @return {@link NileRequest}
   */
  public NileRequest header(String key, String value) {
    AssertUtils.notEmpty(key, "key must not be null or empty.");
    // The map is created even when value is null, so headers() can return an empty map instead of
    // null.
    if (this.headers == null) {
      headers = new HashMap<>();
    }

    // A null value is ignored. Setting the same key again replaces the earlier value, so each
    // header has one value.
    if (value != null) {
      headers.put(key, value);
    }
    return this;
  }

  /**
   * 为请求添加请求头。
   *
   * @param headers 请求头
   * @return {@link NileRequest}
   */
  public NileRequest headers(Map<String, String> headers) {
    if (headers != null) {
      for (HashMap.Entry<String, String> entry : headers.entrySet()) {
        header(entry.getKey(), entry.getValue());
      }
    }
    return this;
  }

  public Map<String, String> headers() {
    // Returns the live map, or null if header was never called.
    return this.headers;
  }

  /**
   * 为请求添加query格式参数。value支持为空。
   *
   * @param key 参数名称
   * @param value 参数值
   * @return {@link NileRequest}
   */
  public NileRequest query(String key, String value) {
    AssertUtils.notEmpty(key, "key must not be null or empty.");
    if (this.queries == null) {
      queries = new ArrayList<>();
    }

    // A null value drops the pair, while an empty string is kept. Repeated keys are all sent, in
    // insertion order.
    if (value != null) {
      this.queries.add(NileKeyValue.of(key, value));
    }
    return this;
  }

  /**
   * 为请求添加query格式参数。
   *
   * @param query 请求参数键值信息
   * @return {@link NileRequest}
   */
  public NileRequest queries(List<NileKeyValue> query) {
    if (query != null) {
      for (NileKeyValue p : query) {
        // Each pair goes through query, so empty keys fail the assertion and null values are
        // skipped.
        query(p.first, p.second);
      }
    }
    return this;
  }

  /**
   * 为请求添加Form表单数据
   *
   * @param key 字段名称
   * @param value 字段值
   * @return {@link NileRequest}
   */
  public NileRequest form(String key, String value) {
    AssertUtils.notEmpty(key, "key must not be null or empty.");
    if (this.forms == null) {
      this.forms = new ArrayList<>();
    }

    // Same rules as query: null values are dropped and duplicates are kept in order.
    if (value != null) {
      this.forms.add(NileKeyValue.of(key, value));
    }
    return this;
  }

  /**
   * 为请求添加Form表单数据
   *
   * @param pairs 字段键值信息
   * @return {@link NileRequest}
   */
  public NileRequest forms(List<NileKeyValue> pairs) {
    if (pairs != null) {
      for (NileKeyValue p : pairs) {
        form(p.first, p.second);
      }
    }
    return this;
  }

  /**
   * 为请求添加Form表单的文件类型字段。
   *
   * @param key 字段名称
   * @param file 字段文件
   * @return {@link NileRequest}
   */
  public NileRequest file(String key, File file) {
    // Defaults to application/octet-stream, and the file is named on the server after the local
    // file.
    return file(key, file, "application/octet-stream", file.getName());
  }

  /**
   * 为请求添加Form表单的文件类型字段。
   *
   * @param key 字段名称
   * @param file 字段文件
   * @param mediaType http mime type类型
   * @return {@link NileRequest}
   */
  public NileRequest file(String key, File file, String mediaType) {
    return file(key, file, mediaType, file.getName());
  }

  /**
   * 为请求添加Form表单的文件类型字段。
   *
   * @param key 字段名称
   * @param file 字段文件
   * @param mediaType http mime type类型
   * @param fileNameOnServer 文件在服务器上的名字
   * @return {@link NileRequest}
   */
  public NileRequest file(String key, File file, String mediaType, String fileNameOnServer) {
    AssertUtils.notEmpty(key, "key must not be null or empty.");
    AssertUtils.notNull(file, "file must not be null.");
    return part(NileBodyPart.create(key, file, mediaType, fileNameOnServer));
  }

  /**
   * 为请求添加Form表单的文件类型字段。
   *
   * @param key 字段名称
   * @param bytes 文件数据
   * @return {@link NileRequest}
   */
  public NileRequest file(String key, byte[] bytes) {
    return file(key, bytes, "application/octet-stream");
  }

  /**
   * 为请求添加Form表单的文件类型字段。
   *
   * @param key 字段名称
   * @param bytes 文件数据
   * @param mediaType http mime type类型
   * @return {@link NileRequest}
   */
  public NileRequest file(String key, byte[] bytes, String mediaType) {
    // No file name is sent for byte content unless one is given.
    return file(key, bytes, mediaType, null);
  }

  /**
   * 为请求添加Form表单的文件类型字段。
   *
   * @param key 字段名称
   * @param bytes 文件数据
   * @param mediaType http mime type类型
   * @return {@link NileRequest}
   */
  public NileRequest file(String key, byte[] bytes, String mediaType, String fileNameOnServer) {
    AssertUtils.notEmpty(key, "key must not be null or empty.");
    AssertUtils.notNull(bytes, "bytes must not be null.");
    return part(NileBodyPart.create(key, bytes, mediaType, fileNameOnServer));
  }

  /**
   * 为请求添加文件类型字段
   *
   * @param part {@link NileBodyPart}
   * @return {@link NileRequest}
   */
  public NileRequest part(NileBodyPart part) {
    AssertUtils.notNull(part, "part must not be null.");
    if (parts == null) {
      parts = new ArrayList<>();
    }
    // Parts keep insertion order and are only sent when no raw body is set.
    parts.add(part);
    return this;
  }

  /**
   * 为请求添加二进制数据
   *
   * @param bytes 请求数据
   * @return {@link NileRequest}
   */
  public NileRequest body(byte[] bytes) {
    // Ignored for methods that take no body. A later call replaces an earlier body, and a raw body
    // takes precedence over parts and forms.
    if (supportBody()) {
      this.body = bytes;
    }
    return this;
  }

  /**
   * 为请求添加二进制数据
   *
   * @param value 请求数据
   * @param charset 数据编码
   * @return {@link NileRequest}
   */
  public NileRequest body(String value, Charset charset) {
    if (supportBody()) {
      this.body = value.getBytes(charset);
    }
    return this;
  }

  /**
   * 为请求添加文体数据
   *
   * @param file 文件
   * @return {@link NileRequest}
   * @throws IOException
   */
  public NileRequest body(File file) throws IOException {
    if (supportBody()) {
      // The whole file is read into memory at this point, not when the request is sent.
      body = NileStreamUtils.readBytes(file);
    }
    return this;
  }

  /**
   * 为请求添加二进制数据
   *
   * @param reader 数据流
   * @return {@link NileRequest}
   * @throws IOException
   */
  public NileRequest body(Reader reader) throws IOException {
    if (supportBody()) {
      this.body = NileStreamUtils.readBytes(reader);
    }
    return this;
  }

  /**
   * 为请求添加二进制数据
   *
   * @param inputStream 字节流
   * @return {@link NileRequest}
   * @throws IOException
   */
  public NileRequest body(InputStream inputStream) throws IOException {
    if (supportBody()) {
      this.body = NileStreamUtils.readBytes(inputStream);
    }
    return this;
  }

  /**
   * 为请求添加事件监听器
   *
   * @param eventListener {@link NileEventListener}
   * @return {@link NileRequest}
   */
  public NileRequest eventListener(NileEventListener eventListener) {
    AssertUtils.notNull(eventListener, "listener must not be null.");
    this.eventListener = eventListener;
    return this;
  }

  public synchronized void tag(String key, Object value) {
    // Synchronized so tags can be set and read from different threads. The map is created on first
    // write, and null values are stored.
    if (tags == null) {
      tags = new HashMap<>();
    }
    tags.put(key, value);
  }

  public synchronized Object tag(String key) {
    if (tags == null) {
      return null;
    } else {
      return tags.get(key);
    }
  }

  /**
   * @return {@link NileEventListener}
   */
  public NileEventListener eventListener() {
    return eventListener;
  }

  /**
   * 获取请求Host
   *
   * @return 返回请求Host
   */
  public String host() {
    if (httpUrl != null) {
      return httpUrl.host();
    }
    return null;
  }

  /**
   * 将封装的请求转化为okhttp类型的请求
   *
   * @return {@link Request}
   * @throws IOException
   */
  Request createOkRequest() throws IOException {
    final Request.Builder requestBuilder = new Request.Builder();
    //1.设置queries
    if (queries != null) {
      HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
      for (NileKeyValue query : queries) {
        // Appended to any query already in the URL, in insertion order.
        urlBuilder.addQueryParameter(query.first, query.second);
      }
      requestBuilder.url(urlBuilder.build());
    } else {
      requestBuilder.url(httpUrl);
    }
    //2.设置头部
    if (headers != null) {
      // Headers.of rejects names or values containing characters not allowed in HTTP headers.
      requestBuilder.headers(Headers.of(this.headers));
    }
    //3.设置http请求
    RequestBody requestBody = getRequestBody();
    // OkHttp rejects a body on GET and HEAD and requires one for POST and PUT, which is why
    // getRequestBody returns null or an empty body to match the method.
    requestBuilder.method(method.name(), requestBody);
    // Lets interceptors and listeners recover this NileRequest through the OkHttp request's tag.
    requestBuilder.tag(NileRequest.class, this);
    return requestBuilder.build();
  }

  /**
   *
   * @return 返回当前请求是否支持body
   */
  protected boolean supportBody() {
    return NileHttpMethod.supportBody(method);
  }

  /**
   *
   * @return 返回当前请求是否包含上传内容
   */
  protected boolean hasParts() {
    return parts != null && parts.size() > 0;
  }

  /**
   *
   * @return 返回当前请求是否包含Form表单数据
   */
  protected boolean hasForms() {
    return forms != null && forms.size() > 0;
  }

  /**
   * 获取请求的请求体
   *
   * @return {@link RequestBody}
   * @throws IOException
   */
  protected RequestBody getRequestBody() throws IOException {
    if (!supportBody()) {
      return null;
    }

    RequestBody requestBody = null;
    // Precedence is raw body, then multipart when any part exists, then a url-encoded form.
    if (body != null) {
      requestBody = RequestBody.create(NileConsts.MEDIA_TYPE_OCTET_STREAM, body);
    } else if (hasParts()) {
      final MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();
      for (final NileBodyPart part : parts) {
        // Parts without a body are skipped.
        if (part.getBody() != null) {
          multipartBodyBuilder.addFormDataPart(part.getName(), part.getFileName(), part.getBody());
        }
      }
      // When files are present, form fields travel as extra multipart fields instead of a
      // url-encoded body.
      if (hasForms()) {
        for (NileKeyValue pair : forms) {
          multipartBodyBuilder
              .addFormDataPart(pair.first, pair.second == null ? "" : pair.second);
        }
      }
      // FORM sets the content type to multipart/form-data.
      requestBody = multipartBodyBuilder.setType(MultipartBody.FORM).build();
    } else if (hasForms()) {
      final FormBody.Builder formBodyBuilder = new FormBody.Builder();
      for (NileKeyValue pair : forms) {
        formBodyBuilder
            .add(pair.first, pair.second == null ? "" : pair.second);
      }
      requestBody = formBodyBuilder.build();
    }

    if (requestBody == null) {
      // A body-capable method with no content still gets an empty body, as OkHttp requires.
      return getEmptyBody();
    }

    if (progressListener != null) {
      // Any built body is wrapped, raw bytes included; the empty body above is not.
      return new NileProgressRequestBody(requestBody, progressListener);
    }

    return requestBody;
  }

  private RequestBody getEmptyBody() {
    if (this.supportBody()) {
      // A null media type means no Content-Type is sent for the empty body.
      return RequestBody.create(null, ByteString.EMPTY);
    }
    return null;
  }
}
