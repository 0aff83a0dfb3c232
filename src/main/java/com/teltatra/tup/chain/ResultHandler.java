/*
 * Callback contract turning response packets into a typed result, then reporting either a failure
 * with status code and error, or success.
 */
package com.teltatra.tup.chain;

import com.teltatra.tup.ATUPRequest;

import java.util.List;

public interface ResultHandler<T>{
    T parse(ATUPRequest request, List<ResponsePacket> packets);
    void onFailure(ATUPRequest request, int statusCode, Throwable err);
    void onSuccess(ATUPRequest request, T response);
}
