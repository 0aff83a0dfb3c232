/*
 * Describes one file part of a multipart upload: a form field name, the file name to report, and
 * an OkHttp RequestBody whose content a File or byte array supplies with the given media type.
 * Instances are immutable and are built only through the two create factories.
 */
package com.teltatra.nile;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * multipart/form-data请求中的一个文件字段
 */
public class NileBodyPart {

  private final String name;
  private final String fileName;
  private final RequestBody body;

  private NileBodyPart(String name, String fileName, RequestBody body) {
    this.name = name;
    this.fileName = fileName;
    this.body = body;
  }

  public static NileBodyPart create(String name, File file, String mediaType, String fileName) {
    return new NileBodyPart(name, fileName, RequestBody.create(MediaType.parse(mediaType), file));
  }

  public static NileBodyPart create(String name, byte[] bytes, String mediaType, String fileName) {
    return new NileBodyPart(name, fileName, RequestBody.create(MediaType.parse(mediaType), bytes));
  }

  public String getName() {
    return name;
  }

  public String getFileName() {
    return fileName;
  }

  public RequestBody getBody() {
    return body;
  }
}
