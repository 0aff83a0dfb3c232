/*
 * Remembers which resolver last succeeded on a network, and when.
 */
package com.teltatra.nile.dns;

public class NileResolverStatus {
    NileDnsResolver lastResolver;
    long lastTime;
    String networkInfo;
}
