/*
 * Receives the outcome of an asynchronous NileCall: either an IOException or a response.
 */
package com.teltatra.nile;

import java.io.IOException;

/**
 * {@link NileCall}的结果回调
 */
public interface NileCallback {

  void onFailure(NileCall call, IOException e);

  void onResponse(NileCall call, NileResponse response) throws IOException;
}
