/*
 * Sends the DAU start request and the config request together as one important multi-request. If
 * that fails, it listens for connectivity broadcasts and resends once the network is usable; on
 * success it stops listening. doNextDayCheck resends only when DAUManager reports a new day.
 * `state` is 1 initially, 2 while sending, 3 after a failure and 4 after success.
 */
package com.teltatra.basic;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.teltatra.basic.config.ConfigManager;
import com.teltatra.basic.dau.DAUManager;
import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.state.CVBroadcastManager;
import com.teltatra.core.state.CVBroadcastReceiver;
import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.teltatra.core.utils.net.NetStateUtils;
import com.teltatra.tup.ATUPRequest;
import com.teltatra.tup.TUPClientProxy;
import com.teltatra.tup.TUPMultiRequest;
import com.teltatra.tup.TUPMultiRequestObserver;
import com.teltatra.tup.TUPRequest;

import java.util.ArrayList;
import java.util.List;

class BasicRequestTask extends CVBroadcastReceiver implements TUPMultiRequestObserver {

    /**
     * volatile because the TUP callbacks and executor tasks read and write it from other threads.
     */
    volatile byte state = 1;

    public List<TUPRequest> buildRequests() {
        List<TUPRequest> requests = new ArrayList<>();
        // Each call builds fresh requests, so a retry carries current DAU and config data.
        requests.add(DAUManager.getInstance().buildStartRequest());
        requests.add(ConfigManager.getInstance().buildRequest());
        return requests;
    }

    public void doNextDayCheck() {
        if (DAUManager.getInstance().isNewDay()) {
            //新的一天则重新获取一次基础数据
            sendRequest();
        }
    }

    public void sendRequest() {
        // Set before queuing, so a connectivity change during the send does not cause a second
        // send, because the retry needs state 3.
        state = 2;
        CVExecutorSupplier.forCoreTasks().execute(new Runnable() {
            @Override
            public void run() {
                List<TUPRequest> list = buildRequests();
                TUPMultiRequest request = new TUPMultiRequest("basic");
                request.policy(ATUPRequest.Policy.IMPORTANT);
                request.observer(BasicRequestTask.this);
                for (TUPRequest item : list) {
                    request.addRequest(item);
                }
                TUPClientProxy.getInstance().enqueue(request);
            }
        });
    }

    @Override
    public void onFailure(TUPMultiRequest request, int error, Throwable e) {
        // From now on, each connectivity change may trigger a resend until a send succeeds.
        state = 3;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        CVBroadcastManager.getInstance().registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Intent intent) {
        if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            CVExecutorSupplier.forCoreTasks().execute(new Runnable() {
                @Override
                public void run() {
                    // state and the network are checked on the executor thread, so broadcasts that
                    // arrive after success or during a resend are ignored.
                    if (state == 3
                            && NetStateUtils.isNetworkAble(ContextHolder.getAppContext())) {
                        sendRequest();
                    }
                }
            });

        }
    }

    @Override
    public void onSuccess(TUPMultiRequest request) {
        state = 4;
        // After success, connectivity changes no longer reach this task.
        CVBroadcastManager.getInstance().unregisterReceiver(this);
    }
}
