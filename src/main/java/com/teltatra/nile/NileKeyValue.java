/*
 * An Android Pair restricted to a String key and value, created only through of.
 */
package com.teltatra.nile;

import android.util.Pair;

/**
 * 一个键值对，用于query参数与Form表单字段
 */
public class NileKeyValue extends Pair<String, String> {

  private NileKeyValue(String key, String value) {
    super(key, value);
  }

  public static NileKeyValue of(String key, String value) {
    return new NileKeyValue(key, value);
  }
}
