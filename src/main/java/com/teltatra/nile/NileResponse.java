package com.teltatra.nile;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

/**
 * 一条HTTP请求的响应结果，使用完毕后需要调用{@link #close()}
 */
public class NileResponse implements Closeable {

  private final Response response;

  public NileResponse(Response response) {
    this.response = response;
  }

  /**
   * @return true for codes 200 to 299
   */
  public boolean successful() {
    return response.isSuccessful();
  }

  public int code() {
    return response.code();
  }

  /**
   * Header names are matched ignoring case, so "content-type" finds "Content-Type".
   */
  public Map<String, List<String>> headers() {
    return response.headers().toMultimap();
  }

  /**
   * Reads the whole body; it can be read only once.
   */
  public byte[] bytes() throws IOException {
    return response.body().bytes();
  }

  @Override
  public void close() {
    response.close();
  }
}
