/*
 * Tars form of the login request, with fields at tags 0 to 10 in a fixed order that the server
 * must decode the same way. Every field is optional when read, and writeTo skips null object and
 * string fields.
 */
package com.teltatra.basic.dau;

import com.teltatra.tup.tars.TarsInputStream;
import com.teltatra.tup.tars.TarsOutputStream;
import com.teltatra.tup.tars.TarsStruct;

public final class LoginRequestStruct extends TarsStruct {

  /**
   * Static template instances are shared by all requests and are used only as type hints when
   * reading.
   */
  static NetworkInfoStruct cache_netInfo = new NetworkInfoStruct();
  public NetworkInfoStruct netInfo = null;

  static GuidValidationStruct cache_guidValidation = new GuidValidationStruct();
  public GuidValidationStruct guidValidation = null;

  static byte[] cache_guid;
  public byte[] guid = null;
  public String deviceInfo = "";
  public String androidId = "";
  public String callerPos = "";
  public String preBuildVersion = "";
  public String googleAdId = "";
  /**
   * Set by buildLoginReq to 2 when no pre-build version is stored, otherwise 0.
   */
  public int reportType = 0;
  /**
   * Holds the caller's millisecond value as a decimal string, e.g. 1500 becomes "1500".
   */
  public String timeMs = "";
  public int googlePlayAvailable = 0;

  public LoginRequestStruct() {}

  @Override
  public void readFrom(TarsInputStream _is) {
    this.netInfo = (NetworkInfoStruct) _is.read(cache_netInfo, 0, false);
    this.guidValidation = (GuidValidationStruct) _is.read(cache_guidValidation, 1, false);

    if (null == cache_guid) {
      cache_guid = new byte[] {0};
    }
    this.guid = _is.read(cache_guid, 2, false);

    this.deviceInfo = _is.readString(3, false);
    this.androidId = _is.readString(4, false);
    this.callerPos = _is.readString(5, false);
    this.preBuildVersion = _is.readString(6, false);
    this.googleAdId = _is.readString(7, false);
    this.reportType = _is.read(this.reportType, 8, false);
    this.timeMs = _is.readString(9, false);
    this.googlePlayAvailable = _is.read(this.googlePlayAvailable, 10, false);
  }

  @Override
  public void writeTo(TarsOutputStream _os) {
    if (null != netInfo) {
      _os.write(netInfo, 0);
    }
    if (null != guidValidation) {
      _os.write(guidValidation, 1);
    }
    if (null != guid) {
      _os.write(guid, 2);
    }
    if (null != deviceInfo) {
      _os.write(deviceInfo, 3);
    }
    if (null != androidId) {
      _os.write(androidId, 4);
    }
    if (null != callerPos) {
      _os.write(callerPos, 5);
    }
    if (null != preBuildVersion) {
      _os.write(preBuildVersion, 6);
    }
    if (null != googleAdId) {
      _os.write(googleAdId, 7);
    }
    // Int fields have no null state, so they are always written, even at 0.
    _os.write(reportType, 8);
    if (null != timeMs) {
      _os.write(timeMs, 9);
    }
    _os.write(googlePlayAvailable, 10);
  }
}
