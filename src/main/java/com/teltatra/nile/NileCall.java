/*
 * Contract for a single HTTP call, run synchronously through execute or asynchronously on a
 * caller-supplied executor, with cancellation and state queries.
 */
package com.teltatra.nile;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

/**
 * 一次可执行、可取消的HTTP请求
 */
public interface NileCall {

  NileResponse execute() throws IOException;

  void enqueue(ExecutorService executor, NileCallback responseCallback);

  void enqueue(ExecutorService executor, NileCallback responseCallback, boolean shouldCloseResponse);

  void cancel();

  boolean isExecuted();

  boolean isCanceled();
}
