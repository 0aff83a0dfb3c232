/*
 * Decoded reply packet exposing its servant and function names, request id, size, and integer
 * status values looked up by key.
 */
package com.teltatra.tup.chain;

public interface ResponsePacket {
    String getServantName();

    String getFuncName();

    int getRequestId();

    void decode(byte[] bytes);

    int getPacketSize();

    int getIntStatus(String key, int defaultValue);
}
