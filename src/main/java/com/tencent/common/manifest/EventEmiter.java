package com.tencent.common.manifest;

import android.os.Looper;
import android.text.TextUtils;

import com.teltatra.core.threadpool.CVExecutorSupplier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Delivers each EventMessage to the EventReceiverImpls added for its event, in their compareTo
 * order (higher priority first). Only receivers of the current process get it: a receiver's
 * processName is empty for every process, ":name" for a process of this package, or a full process
 * name. Its threadMode "main" runs it on the main thread, "background" on a background pool, and
 * anything else on the emitting thread.
 */
public class EventEmiter {
    private static final String THREAD_MAIN = "main";
    private static final String THREAD_BACKGROUND = "background";
    private static final EventEmiter sDefault = new EventEmiter();
    private static String sProcessName;
    private static String sPackageName;

    private final Map<String, List<EventReceiverImpl>> mReceivers = new HashMap<>();

    public static EventEmiter getDefault() {
        return sDefault;
    }

    /**
     * @param processName the current process
     */
    public static void setProcessInfo(String processName, String packageName) {
        sProcessName = processName;
        sPackageName = packageName;
    }

    public void addReceiver(EventReceiverImpl receiver) {
        synchronized (mReceivers) {
            List<EventReceiverImpl> list = mReceivers.get(receiver.eventName);
            if (list == null) {
                list = new ArrayList<>();
                mReceivers.put(receiver.eventName, list);
            }
            list.add(receiver);
            Collections.sort(list);
        }
    }

    public void emit(final EventMessage msg) {
        List<EventReceiverImpl> receivers;
        synchronized (mReceivers) {
            List<EventReceiverImpl> list = mReceivers.get(msg.eventName);
            if (list == null) {
                return;
            }
            receivers = new ArrayList<>(list);
        }
        for (final EventReceiverImpl receiver : receivers) {
            if (!isCurrentProcess(receiver.processName)) {
                continue;
            }
            Runnable delivery = new Runnable() {
                @Override
                public void run() {
                    receiver.invoke(msg);
                }
            };
            if (THREAD_MAIN.equals(receiver.threadMode) && Looper.myLooper() != Looper.getMainLooper()) {
                CVExecutorSupplier.getInstance().getMainThreadExecutor().execute(delivery);
            } else if (THREAD_BACKGROUND.equals(receiver.threadMode)) {
                CVExecutorSupplier.forBackgroundTasks().execute(delivery);
            } else {
                delivery.run();
            }
        }
    }

    private static boolean isCurrentProcess(String processName) {
        if (TextUtils.isEmpty(processName)) {
            return true;
        }
        if (processName.startsWith(":")) {
            processName = sPackageName + processName;
        }
        return processName.equals(sProcessName);
    }
}
