/*
 * Wraps one OkHttp Call as a NileCall and exposes its responses as NileResponse. execute runs the
 * request on the calling thread. enqueue runs that same execute on an executor the caller supplies
 * and reports the outcome to a NileCallback. ResponseCallback adapts OkHttp's own Callback to a
 * NileCallback.
 */
package com.teltatra.nile;

import com.teltatra.core.utils.LogUtils;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 一个可用于获取http请求响应结果的模型
 *
 */
class NileRealCall implements NileCall {

  private final Call mCall;

  public NileRealCall(Call call) {
    mCall = call;
  }

  /**
   * An OkHttp Call can be executed only once, so a second execute or enqueue on the same object
   * throws IllegalStateException.
   */
  @Override
  public NileResponse execute() throws IOException {
    return new NileResponse(mCall.execute());
  }

  @Override
  public void enqueue(ExecutorService executor, NileCallback responseCallback) {
    // By default the response is closed after onResponse returns, so the callback must read the
    // body before it returns.
    enqueue(executor, responseCallback, true);
  }

  @Override
  public void enqueue(ExecutorService executor, final NileCallback responseCallback,
      final boolean shouldCloseResponse) {
    // A null executor or callback drops the request silently, and no callback method is invoked.
    if (executor == null || responseCallback == null) {
      return;
    }

    // The request runs on the executor, and the callback fires on its thread.
    executor.execute(new Runnable() {
      @Override
      public void run() {
        NileResponse response = null;
        try {
          response = execute();
          if (response != null) {
            responseCallback.onResponse(NileRealCall.this, response);
          } else {
            responseCallback.onFailure(NileRealCall.this, new IOException("Response is null!"));
          }
        } catch (IOException e) {
          LogUtils.printStackTrace(e);
          // Only IOException is reported through onFailure; runtime exceptions from the call or
          // the callback propagate to the executor.
          responseCallback.onFailure(NileRealCall.this, e);
        } finally {
          // With shouldCloseResponse false, the callback owns the response and must close it.
          if (shouldCloseResponse && response != null) {
            response.close();
          }
        }
      }
    });
  }

  @Override
  public void cancel() {
    mCall.cancel();
  }

  @Override
  public boolean isExecuted() {
    return mCall.isExecuted();
  }

  @Override
  public boolean isCanceled() {
    return mCall.isCanceled();
  }

  static class ResponseCallback implements Callback {

    final NileCallback mNileCallback;
    final NileCall mCall;

    ResponseCallback(NileCall call, NileCallback nileCallback) {
      mNileCallback = nileCallback;
      mCall = call;
    }

    @Override
    public void onFailure(okhttp3.Call call, IOException e) {
      mNileCallback.onFailure(mCall, e);
    }

    @Override
    public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
      // The response is wrapped here but not closed, so the NileCallback must close it.
      mNileCallback.onResponse(mCall, new NileResponse(response));
    }
  }
}
