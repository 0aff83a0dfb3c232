/*
 * Tars struct describing the network for a login request: mnc at tag 0, mcc at tag 1, then network
 * type and channel strings.
 */
package com.teltatra.basic.dau;

import com.teltatra.tup.tars.TarsInputStream;
import com.teltatra.tup.tars.TarsOutputStream;
import com.teltatra.tup.tars.TarsStruct;

public final class NetworkInfoStruct extends TarsStruct {

  public int mnc = 0;
  public int mcc = 0;
  public String networkType = "";
  public String channel = "";

  public NetworkInfoStruct() {}

  @Override
  public void readFrom(TarsInputStream _is) {
    this.mnc = _is.read(this.mnc, 0, false);
    this.mcc = _is.read(this.mcc, 1, false);
    this.networkType = _is.readString(2, false);
    this.channel = _is.readString(3, false);
  }

  @Override
  public void writeTo(TarsOutputStream _os) {
    // Both codes are always written; 0 stands for a code that could not be read or parsed.
    _os.write(mnc, 0);
    _os.write(mcc, 1);
    // Null strings are left out, while empty strings are still written.
    if (null != networkType) {
      _os.write(networkType, 2);
    }
    if (null != channel) {
      _os.write(channel, 3);
    }
  }
}
