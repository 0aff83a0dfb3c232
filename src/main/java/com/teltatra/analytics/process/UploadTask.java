/*
 * Contract for one upload: buildRequest returns the request or null, onFinish receives the
 * outcome, and requiresFlowCheck defaults to false.
 */
package com.teltatra.analytics.process;

import com.teltatra.tup.TUPRequest;
import com.teltatra.tup.tars.TarsStruct;

public abstract class UploadTask {

    public abstract void onFinish(boolean succeed, TarsStruct response);

    public boolean requiresFlowCheck() {
        return false;
    }

    public abstract TUPRequest buildRequest();

}
