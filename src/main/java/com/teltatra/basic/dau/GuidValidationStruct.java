/*
 * Tars struct holding one optional validation byte array at tag 0, sent with each login request; a
 * null value is left out when writing.
 */
package com.teltatra.basic.dau;

import com.teltatra.tup.tars.TarsInputStream;
import com.teltatra.tup.tars.TarsOutputStream;
import com.teltatra.tup.tars.TarsStruct;

public final class GuidValidationStruct extends TarsStruct {

  static byte[] cache_validation;
  public byte[] validation = null;

  public GuidValidationStruct() {}

  @Override
  public void readFrom(TarsInputStream _is) {
    // The static template is created on first read and reused by later reads.
    if (null == cache_validation) {
      cache_validation = new byte[] {0};
    }
    this.validation = _is.read(cache_validation, 0, false);
  }

  @Override
  public void writeTo(TarsOutputStream _os) {
    if (null != validation) {
      _os.write(validation, 0);
    }
  }
}
