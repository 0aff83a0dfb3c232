/*
 * Decorates an OkHttp RequestBody so that uploads report progress. Media type and length come from
 * the wrapped body, while writeTo sends its bytes through a counting sink that calls the listener
 * after each chunk reaches the real sink.
 */
package com.teltatra.nile;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * 包装一个请求体，写出时统计已写出的字节数并通知{@link NileProgressListener}
 */
public class NileProgressRequestBody extends RequestBody {

  private final RequestBody requestBody;
  private final NileProgressListener progressListener;

  public NileProgressRequestBody(RequestBody requestBody, NileProgressListener progressListener) {
    this.requestBody = requestBody;
    this.progressListener = progressListener;
  }

  @Override
  public MediaType contentType() {
    return requestBody.contentType();
  }

  @Override
  public long contentLength() throws IOException {
    return requestBody.contentLength();
  }

  @Override
  public void writeTo(BufferedSink sink) throws IOException {
    // The length is read once before writing, so every callback gets the same total; a -1 from the
    // wrapped body is passed on unchanged.
    final long contentLength = contentLength();
    // Counting starts again from 0 each time the body is written, e.g. on a retry.
    BufferedSink countingSink = Okio.buffer(new ForwardingSink(sink) {
      long bytesWritten = 0;

      @Override
      public void write(Buffer source, long byteCount) throws IOException {
        super.write(source, byteCount);
        bytesWritten += byteCount;
        progressListener.onProgress(bytesWritten, contentLength);
      }
    });
    requestBody.writeTo(countingSink);
    // Flushing pushes the last buffered bytes through write, so the final callback reports the
    // full count.
    countingSink.flush();
  }
}
