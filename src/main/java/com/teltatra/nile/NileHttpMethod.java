package com.teltatra.nile;

/**
 * HTTP请求方法
 */
public enum NileHttpMethod {
  HEAD, GET, DELETE, POST, PUT;

  /**
   * POST and PUT carry a body, as OkHttp requires; HEAD, GET and DELETE send none.
   */
  public static boolean supportBody(NileHttpMethod method) {
    return method == POST || method == PUT;
  }
}
