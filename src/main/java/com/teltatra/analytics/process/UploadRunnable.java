/*
 * Runs one UploadTask on a worker thread: it checks the network, builds the request, sends it
 * synchronously and reports the outcome through the task's onFinish. Apart from a null task, each
 * early exit in run reports a failure. A TarsStruct response goes to handleResponse, which updates
 * the server time offset before reporting success.
 */
package com.teltatra.analytics.process;

import android.content.Context;

import com.teltatra.analytics.core.info.ClientInfoProvider;
import com.teltatra.analytics.core.log.AnalyticsLogger;
import com.teltatra.analytics.upload.model.ServerTimeContext;
import com.teltatra.core.utils.net.NetStateUtils;
import com.teltatra.tup.ATUPRequest;
import com.teltatra.tup.TUPCall;
import com.teltatra.tup.TUPClientProxy;
import com.teltatra.tup.TUPRequest;
import com.teltatra.tup.tars.TarsStruct;

import java.util.Date;

public class UploadRunnable implements Runnable {

    UploadTask task;
    Context context;
    public UploadRunnable(Context ctx, UploadTask task)
    {
        this.task = task;
        context = ctx;
    }

    /**
     * Finds the task through the object bound to the request, and returns without calling onFinish
     * if there is none. A ServerTimeContext under "ctx" sets the offset to serverTime minus local
     * time, e.g. 1,000,500 minus 1,000,000 gives 500 ms; success is reported even without that
     * context.
     */
    public void handleResponse(TUPRequest request, TarsStruct response) {
        if (request == null) {
            return;
        }

        Object state = request.bindObject();
        UploadTask syncTask = null;
        if (state instanceof UploadTask) {
            syncTask = (UploadTask) state;
        }

        if (syncTask == null) {
            return;
        }

        if(request.rspPacket() != null) {
            Object repCtx = null;
            try {
                repCtx = request.rspPacket().getByClass("ctx", new ServerTimeContext());
            } catch (Throwable e) {
                AnalyticsLogger.error(e);
            }

            ClientInfoProvider provider = ClientInfoProvider.getInstance();
            if(provider != null) {
                if (repCtx != null && repCtx instanceof ServerTimeContext) {
                    Date date = new Date();
                    long local = date.getTime();
                    provider.setServerTimeOffset(((ServerTimeContext) repCtx).serverTime - local);
                }
            }
        }

        syncTask.onFinish(true, response);
    }

    @Override
    public void run() {
        if (task == null) {
            return;
        }

        // 当网络可用的时候才发送
        if (context != null && !NetStateUtils.isNetworkAble(context)) {
            task.onFinish(false, null);
            return;
        }

        TUPRequest request = task.buildRequest();
        if (request == null) {
            task.onFinish(false, null);
            return;
        }

        request.policy(ATUPRequest.Policy.LOW_PRIORITY);
        // Binding the task lets handleResponse find it from the request alone.
        request.bindObject(task);
        TUPCall call = TUPClientProxy.getInstance().newCall(request);
        if (call == null) {
            task.onFinish(false, null);
            return;
        }

        // Blocks until the call returns; anything but a TarsStruct, including null, counts as
        // failure.
        Object response = call.execute();

        if (response != null && response instanceof TarsStruct) {
            handleResponse(request, (TarsStruct) response);
        } else {
            task.onFinish(false, null);
        }
    }
}
