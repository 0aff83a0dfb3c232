package com.teltatra.nile;

/**
 * 上传进度监听器
 */
public interface NileProgressListener {

  /**
   * @param bytesWritten bytes of the body written so far
   * @param contentLength the body's length, or -1 if unknown
   */
  void onProgress(long bytesWritten, long contentLength);
}
