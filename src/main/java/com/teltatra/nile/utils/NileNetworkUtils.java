package com.teltatra.nile.utils;

import android.content.Context;
import android.net.NetworkInfo;

import com.teltatra.core.utils.net.NetStateUtils;

import java.util.regex.Pattern;

public final class NileNetworkUtils {

  private static final String OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
  private static final Pattern IPV4 = Pattern.compile("(" + OCTET + "\\.){3}" + OCTET);
  private static final Pattern IPV6 = Pattern.compile("[0-9a-fA-F]*:[0-9a-fA-F:.]*(%\\w+)?");

  /**
   * A key of the active network: its type, subtype and extra info (the Wi-Fi SSID or the mobile
   * APN), e.g. "1_0_\"home\"". It changes when the network changes; "" when there is none.
   */
  public static String getCurrentNetInfo(Context context) {
    NetworkInfo info = NetStateUtils.getActiveNetworkInfo(context);
    if (info == null) {
      return "";
    }
    return info.getType() + "_" + info.getSubtype() + "_" + info.getExtraInfo();
  }

  /**
   * True only for an IPv4 or IPv6 literal, so host names such as a CNAME target are refused.
   */
  public static boolean isValidateIP(String ip) {
    return ip != null && (IPV4.matcher(ip).matches() || IPV6.matcher(ip).matches());
  }
}
