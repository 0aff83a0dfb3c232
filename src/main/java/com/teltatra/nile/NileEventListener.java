package com.teltatra.nile;

import com.teltatra.nile.dns.NileDnsData;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

/**
 * 一条请求的网络事件监听器。每个方法默认什么也不做，子类只需复写关心的事件。
 */
public class NileEventListener {

  public void dnsStart(NileRequest request, String host) {
  }

  public void dnsEnd(NileRequest request, String host, List<InetAddress> addresses) {
  }

  /**
   * @param dns the resolved record of the address, or null when the Nile DNS did not resolve it
   */
  public void connectStart(NileRequest request, InetSocketAddress address, NileDnsData dns) {
  }

  public void connectEnd(NileRequest request, InetSocketAddress address, NileDnsData dns) {
  }

  /**
   * Called when the request headers start to go out.
   */
  public void sendDataStart(NileRequest request) {
  }

  public void requestBodyEnd(NileRequest request, long byteCount) {
  }

  public void responseHeadersEnd(NileRequest request, Map<String, List<String>> responseHeaders) {
  }

  public void responseBodyEnd(NileRequest request, long byteCount) {
  }

  /**
   * @param retryTimes the number of this retry, counting from 1
   */
  public void requestRetry(NileRequest request, int retryTimes) {
  }
}
