/*
 * Tars form of the login response, holding an optional GuidInfoStruct at tag 0 that is null when
 * the server sends none.
 */
package com.teltatra.basic.dau;

import com.teltatra.tup.tars.TarsInputStream;
import com.teltatra.tup.tars.TarsOutputStream;
import com.teltatra.tup.tars.TarsStruct;

public final class LoginResponseStruct extends TarsStruct {

  /**
   * Shared template passed to read as the expected type; it is never filled in.
   */
  static GuidInfoStruct cache_guidInfo = new GuidInfoStruct();
  public GuidInfoStruct guidInfo = null;

  public LoginResponseStruct() {}

  @Override
  public void readFrom(TarsInputStream _is) {
    this.guidInfo = (GuidInfoStruct) _is.read(cache_guidInfo, 0, false);
  }

  @Override
  public void writeTo(TarsOutputStream _os) {
    if (null != guidInfo) {
      _os.write(guidInfo, 0);
    }
  }
}
