/*
 * Shared media type constant for raw binary request bodies.
 */
package com.teltatra.nile;

import okhttp3.MediaType;

public final class NileConsts {

  public static final MediaType MEDIA_TYPE_OCTET_STREAM = MediaType.parse("application/octet-stream");
}
