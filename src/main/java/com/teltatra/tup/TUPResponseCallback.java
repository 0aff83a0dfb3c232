/*
 * Receives one TUPRequest's outcome: the parsed response struct, or a code and error.
 */
package com.teltatra.tup;

import com.teltatra.tup.tars.TarsStruct;

public interface TUPResponseCallback {
    void onResponse(TUPRequest request, TarsStruct response);

    void onFailure(TUPRequest request, int code, Throwable error);
}
