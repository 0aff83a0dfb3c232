/*
 * Tars struct for the guid and guidKey bytes in a login response, at tags 0 and 1. Both are read
 * as optional fields, and writeTo skips null fields.
 */
package com.teltatra.basic.dau;

import com.teltatra.tup.tars.TarsInputStream;
import com.teltatra.tup.tars.TarsOutputStream;
import com.teltatra.tup.tars.TarsStruct;

public final class GuidInfoStruct extends TarsStruct {

  static byte[] cache_guid;
  public byte[] guid = null;

  static byte[] cache_guidKey;
  public byte[] guidKey = null;

  public GuidInfoStruct() {}

  @Override
  public void readFrom(TarsInputStream _is) {
    // The one-byte template is created lazily, shared by all instances, and passed to read as the
    // expected field type.
    if (null == cache_guid) {
      cache_guid = new byte[] {0};
    }
    this.guid = _is.read(cache_guid, 0, false);

    if (null == cache_guidKey) {
      cache_guidKey = new byte[] {0};
    }
    this.guidKey = _is.read(cache_guidKey, 1, false);
  }

  @Override
  public void writeTo(TarsOutputStream _os) {
    if (null != guid) {
      _os.write(guid, 0);
    }
    if (null != guidKey) {
      _os.write(guidKey, 1);
    }
  }
}
