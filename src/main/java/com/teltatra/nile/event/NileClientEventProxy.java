/*
 * Bridges OkHttp's EventListener callbacks to per-request Nile listeners. Each override looks up
 * the NileRequest tag, skips calls that have no tag or no listener, and forwards the event,
 * renaming requestHeadersStart to sendDataStart. Connect events also carry the DNS record that is
 * matched through the shared NileDnsProxy's cache by host and address.
 */
package com.teltatra.nile.event;

import com.teltatra.nile.NileRequest;
import com.teltatra.nile.dns.NileDnsData;
import com.teltatra.nile.dns.NileDnsProxy;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Protocol;
import okhttp3.Response;

/**
 * Forwards OkHttp's events of a call to the {@link com.teltatra.nile.NileEventListener} of the
 * {@link NileRequest} riding as the call's tag. One instance serves every call of a client, so it
 * keeps no per-call state.
 */
public class NileClientEventProxy extends EventListener {

  /**
   * Its getDns result is searched for the record of each address a call connects to.
   */
  private final NileDnsProxy mDnsProxy;

  public NileClientEventProxy(NileDnsProxy dnsProxy) {
    mDnsProxy = dnsProxy;
  }

  /**
   * @return the call's NileRequest, or null when it has no event listener
   */
  private static NileRequest request(Call call) {
    // A call built without a NileRequest tag gives null here, so it produces no events.
    NileRequest request = call.request().tag(NileRequest.class);
    return request != null && request.eventListener() != null ? request : null;
  }

  /**
   * @return the Nile DNS record of the address the call connects to, or null
   */
  private NileDnsData dnsData(Call call, InetSocketAddress address) {
    // The search uses the URL host and the single address being connected, so any record found is
    // the answer the socket actually uses.
    List<NileDnsData> records = mDnsProxy.getDns().findDnsDataByAddress(call.request().url().host(),
        Collections.singletonList(address.getAddress()));
    // A host with no stored records yields null, and records that hold none of this address yield
    // an empty list; both become null, and otherwise only the first match is reported.
    return records == null || records.isEmpty() ? null : records.get(0);
  }

  @Override
  public void dnsStart(Call call, String domainName) {
    NileRequest request = request(call);
    if (request != null) {
      request.eventListener().dnsStart(request, domainName);
    }
  }

  @Override
  public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
    NileRequest request = request(call);
    if (request != null) {
      request.eventListener().dnsEnd(request, domainName, inetAddressList);
    }
  }

  @Override
  public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
    NileRequest request = request(call);
    if (request != null) {
      request.eventListener().connectStart(request, inetSocketAddress, dnsData(call, inetSocketAddress));
    }
  }

  @Override
  public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy,
      Protocol protocol) {
    NileRequest request = request(call);
    if (request != null) {
      request.eventListener().connectEnd(request, inetSocketAddress, dnsData(call, inetSocketAddress));
    }
  }

  @Override
  public void requestHeadersStart(Call call) {
    NileRequest request = request(call);
    if (request != null) {
      request.eventListener().sendDataStart(request);
    }
  }

  @Override
  public void requestBodyEnd(Call call, long byteCount) {
    NileRequest request = request(call);
    if (request != null) {
      request.eventListener().requestBodyEnd(request, byteCount);
    }
  }

  @Override
  public void responseHeadersEnd(Call call, Response response) {
    NileRequest request = request(call);
    if (request != null) {
      // Headers are turned into a multimap, so listeners see every value of a repeated header
      // under its name.
      request.eventListener().responseHeadersEnd(request, response.headers().toMultimap());
    }
  }

  @Override
  public void responseBodyEnd(Call call, long byteCount) {
    NileRequest request = request(call);
    if (request != null) {
      request.eventListener().responseBodyEnd(request, byteCount);
    }
  }
}
