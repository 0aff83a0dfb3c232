/*
 * The readBytes overloads load a whole file, reader or stream into memory, and readString decodes
 * a stream's bytes as UTF-8.
 */
package com.teltatra.nile.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import okio.BufferedSource;
import okio.Okio;

/**
 * Reads whole files and streams. Text is UTF-8. Streams given by the caller are left open.
 */
public final class NileStreamUtils {

  public static byte[] readBytes(File file) throws IOException {
    // Try-with-resources closes the file source, because this method opened it.
    try (BufferedSource source = Okio.buffer(Okio.source(file))) {
      return source.readByteArray();
    }
  }

  public static byte[] readBytes(Reader reader) throws IOException {
    StringBuilder text = new StringBuilder();
    char[] buffer = new char[4096];
    int count;
    while ((count = reader.read(buffer)) != -1) {
      text.append(buffer, 0, count);
    }
    // Characters are gathered first and encoded once, so a surrogate pair split across two
    // 4096-char reads still encodes correctly.
    return text.toString().getBytes(StandardCharsets.UTF_8);
  }

  public static byte[] readBytes(InputStream inputStream) throws IOException {
    // The source is not closed here, because closing it would close the caller's stream.
    return Okio.buffer(Okio.source(inputStream)).readByteArray();
  }

  public static String readString(InputStream inputStream) throws IOException {
    return new String(readBytes(inputStream), StandardCharsets.UTF_8);
  }
}
