/*
 * Multiplexes CVBroadcastReceiver subscribers onto at most four platform BroadcastReceivers,
 * grouped as plain system actions, package and media actions with data schemes, phone state, and
 * everything else. Register and unregister calls are posted to a main-looper handler, where the
 * subscriber list changes and the union of their actions is recomputed. When that union differs, a
 * versioned RegisterRunnable is posted to a separate looper; it sorts the actions into four
 * filters and re-registers only the platform receivers whose action sets changed. Incoming
 * broadcasts are posted back to the main looper and delivered to each subscriber whose filter has
 * the intent's action.
 */
package com.teltatra.core.state;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.teltatra.core.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public final class CVBroadcastManager implements Handler.Callback {
    static final String TAG = "CVBroadcastManager";
    private static final int ADD_RECEIVER = 1;
    private static final int REM_RECEIVER = 2;
    private static volatile CVBroadcastManager sInstance = null;
    /**
     * Each platform receiver is null until its group first has actions, and is reset to null when
     * a change leaves its group empty.
     */
    InnerBroadcastReceiver mSystemBroadcastReceiver;
    InnerBroadcastReceiver mSystemSchemeBroadcastReceiver;
    InnerBroadcastReceiver mCustomBroadcastReceiver;
    InnerBroadcastReceiver mPhoneStateBroadcastReceiver;
    Handler mRegisterHandler;
    /**
     * Taken by RegisterRunnable while it compares its version against mActionVersion.
     */
    Object mDataLock = new Object();
    /**
     * Incremented on each change of the action union; a RegisterRunnable carrying an older value
     * skips its work.
     */
    private int mActionVersion = 0;
    Handler mBroadcastHandler = null;
    /**
     * handleMessage changes this list and EventRunnable iterates it, both on the main looper, so
     * changes and deliveries are serialized.
     */
    private ArrayList<CVBroadcastReceiver> mBroadcastReceivers = new ArrayList<>();
    /**
     * Last action union handed to a RegisterRunnable, kept to tell whether a new union needs
     * re-registration.
     */
    private HashSet<String> mBroadcastActions = new HashSet<>();

    private CVBroadcastManager() {
        // Passing this as the callback makes handleMessage run on the main thread for every add
        // and remove.
        mBroadcastHandler = new Handler(Looper.getMainLooper(), this);
    }

    public static CVBroadcastManager getInstance() {
        if (sInstance == null) {
            synchronized (CVBroadcastManager.class) {
                if (sInstance == null) {
                    sInstance = new CVBroadcastManager();
                }
            }
        }
        return sInstance;
    }

    Handler getBroadcastHandler() {
        return mBroadcastHandler;
    }

    ArrayList<CVBroadcastReceiver> getBroadcastReceivers() {
        return mBroadcastReceivers;
    }

    public void registerReceiver(CVBroadcastReceiver receiver, IntentFilter filter) {
        if (receiver == null || filter == null) {
            return;
        }
        // The filter is stored on the subscriber before the message is sent, so it is in place
        // when the main looper adds the subscriber; registration itself takes effect
        // asynchronously.
        receiver.setIntentFilter(filter);
        mBroadcastHandler.obtainMessage(ADD_RECEIVER, receiver).sendToTarget();
    }

    public void unregisterReceiver(CVBroadcastReceiver receiver) {
        if (receiver == null) {
            return;
        }
        mBroadcastHandler.obtainMessage(REM_RECEIVER, receiver).sendToTarget();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case ADD_RECEIVER:
                CVBroadcastReceiver addReceiver = (CVBroadcastReceiver) msg.obj;
                // A subscriber already in the list, compared by equals, is not added twice and
                // triggers no recompute.
                if (mBroadcastReceivers.contains(addReceiver)) {
                    return true;
                }
                mBroadcastReceivers.add(addReceiver);
                handleReceiverChanged();
                return true;
            case REM_RECEIVER:
                CVBroadcastReceiver removeReceiver = (CVBroadcastReceiver) msg.obj;
                // Removing a subscriber that is not in the list does nothing.
                if (mBroadcastReceivers.contains(removeReceiver)) {
                    mBroadcastReceivers.remove(removeReceiver);
                    handleReceiverChanged();
                }
                return true;
            default:
                break;
        }
        // Returning false lets the Handler fall back to its own handling for unknown messages.
        return false;
    }

    private void handleReceiverChanged() {
        HashSet<String> tempActions = getCurrentActions();
        boolean needRebuild = false;
        // A size mismatch or any new action missing from the old set marks a change. Example: old
        // {A, B} and new {A, C} have equal size, but C is missing, so the receivers are rebuilt.
        if (tempActions.size() != mBroadcastActions.size()) {
            needRebuild = true;
        }
        for (String action : tempActions) {
            if (!mBroadcastActions.contains(action)) {
                needRebuild = true;
            }
        }
        if (needRebuild) {
            mBroadcastActions.clear();
            mBroadcastActions.addAll(tempActions);
            mActionVersion++;
            // Created lazily on the first change, on the looper CVExecutorSupplier provides, so
            // the platform register calls run off the main thread.
            if (mRegisterHandler == null) {
                mRegisterHandler = new Handler(
                        CVExecutorSupplier.getLooperForRunShortTime());
            }

            // tempActions now belongs to the runnable; mBroadcastActions keeps its own copy of the
            // same actions.
            mRegisterHandler.post(new RegisterRunnable(mActionVersion, tempActions));
        }
    }

    /**
     * Builds the union of all non-empty actions across subscribers, skipping null subscribers,
     * null filters and null action iterators; duplicates collapse in the set.
     */
    HashSet<String> getCurrentActions() {
        Iterator<CVBroadcastReceiver> iterator = mBroadcastReceivers.iterator();
        HashSet<String> tempActions = new HashSet<>();
        CVBroadcastReceiver receiver;
        while (iterator.hasNext()) {
            receiver = iterator.next();
            if (receiver == null) {
                continue;
            }
            if (receiver.getIntentFilter() == null) {
                continue;
            }

            Iterator<String> actions = receiver.getIntentFilter().actionsIterator();
            if (actions == null) {
                continue;
            }
            while (actions.hasNext()) {
                String action = actions.next();
                if (TextUtils.isEmpty(action)) {
                    continue;
                }
                tempActions.add(action);
            }
        }
        return tempActions;
    }

    /**
     * Adds the action and returns true only for the listed system actions; false leaves the filter
     * unchanged so the caller can try the next group.
     */
    boolean bindSystemIntentFilter(String action, IntentFilter filter) {
        if (TextUtils.equals(action, ConnectivityManager.CONNECTIVITY_ACTION)) {
            filter.addAction(action);
            return true;
        } else if (TextUtils.equals(action, Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            filter.addAction(action);
            return true;
        } else if (TextUtils.equals(action, Intent.ACTION_BATTERY_CHANGED)) {
            filter.addAction(action);
            return true;
        } else if (TextUtils.equals(action, Intent.ACTION_SCREEN_ON) ||
                TextUtils.equals(action, Intent.ACTION_SCREEN_OFF)) {
            filter.addAction(action);
            return true;
        } else if (TextUtils.equals(action, Intent.ACTION_USER_PRESENT)) {
            filter.addAction(action);
            return true;
        }
        return false;
    }

    boolean bindSystemSchemeIntentFilter(String action, IntentFilter filter) {
        // Both schemes are added on every call, before the action is checked.
        filter.addDataScheme("package");
        filter.addDataScheme("file");
        if (TextUtils.equals(Intent.ACTION_PACKAGE_ADDED, action) ||
                TextUtils.equals(Intent.ACTION_PACKAGE_REMOVED, action) ||
                TextUtils.equals(Intent.ACTION_PACKAGE_REPLACED, action)) {
            filter.addAction(action);
            return true;
        } else if (TextUtils.equals(Intent.ACTION_MEDIA_UNMOUNTED, action) ||
                TextUtils.equals(Intent.ACTION_MEDIA_EJECT, action)) {
            filter.addAction(action);
            return true;
        } else if (TextUtils.equals(Intent.ACTION_MEDIA_REMOVED, action) ||
                TextUtils.equals(Intent.ACTION_MEDIA_BAD_REMOVAL, action)) {
            filter.addAction(action);
            return true;
        } else if (TextUtils.equals(Intent.ACTION_MEDIA_MOUNTED, action)) {
            filter.addAction(action);
            return true;
        }
        return false;
    }

    boolean bindPhoneStateIntentFilter(String action, IntentFilter filter) {
        if (TextUtils.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED, action)) {
            filter.addAction(action);
            return true;
        }
        return false;
    }

    /**
     * Compares only actions, not data schemes. Both null means unchanged; exactly one null means
     * changed. Otherwise a count mismatch or any non-empty new action absent from the old filter
     * is a change. Example: old {A, B} and new {B, A} count as unchanged.
     */
    boolean hasActionChanged(IntentFilter newFilter, InnerBroadcastReceiver receiver) {
        IntentFilter oldFilter = null;
        if (receiver != null) {
            oldFilter = receiver.mIntentFilter;
        }
        if (newFilter == null && oldFilter == null) {
            return false;
        } else if (newFilter == null && oldFilter != null) {
            return true;
        } else if (newFilter != null && oldFilter == null) {
            return true;
        }
        if (newFilter.countActions() != oldFilter.countActions()) {
            return true;
        }
        Iterator<String> actions = newFilter.actionsIterator();
        while (actions.hasNext()) {
            String action = actions.next();
            if (TextUtils.isEmpty(action)) {
                continue;
            }
            if (!oldFilter.hasAction(action)) {
                return true;
            }
        }
        return false;
    }

    /**
     * When the actions changed, the old receiver is unregistered with failures ignored, and a new
     * one is registered only if the filter has actions.
     */
    void handleCustomReceiver(IntentFilter filter) {
        if (!hasActionChanged(filter, mCustomBroadcastReceiver)) {
            return;
        }
        if (mCustomBroadcastReceiver != null) {
            try {
                if (LogUtils.isLogEnable()) {
                    LogUtils.d(TAG, "Unregister custom receiver");
                }
                ContextHolder.getAppContext().unregisterReceiver(mCustomBroadcastReceiver);
            } catch (Throwable ignored) {
            }

            mCustomBroadcastReceiver = null;
        }
        if (filter != null && filter.countActions() > 0) {
            mCustomBroadcastReceiver = new InnerBroadcastReceiver(filter);

            try {
                // From API 33 on, custom actions are registered with RECEIVER_NOT_EXPORTED, so
                // broadcasts sent by other apps are not delivered to this receiver.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ContextHolder.getAppContext().registerReceiver(mCustomBroadcastReceiver,
                            filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    ContextHolder.getAppContext().registerReceiver(mCustomBroadcastReceiver,
                            filter);
                }
            } catch (Throwable e) {
            }
        }
    }

    void handlePhoneStateReceiver(IntentFilter filter) {
        if (!hasActionChanged(filter, mPhoneStateBroadcastReceiver)) {
            return;
        }
        if (mPhoneStateBroadcastReceiver != null) {
            try {
                if (LogUtils.isLogEnable()) {
                    LogUtils.d(TAG, "Unregister phone state receiver");
                }
                ContextHolder.getAppContext().unregisterReceiver(mPhoneStateBroadcastReceiver);
            } catch (Throwable ignored) {
            }

            mPhoneStateBroadcastReceiver = null;
        }
        if (filter != null && filter.countActions() > 0) {
            mPhoneStateBroadcastReceiver = new InnerBroadcastReceiver(filter);

            try {
                ContextHolder.getAppContext().registerReceiver(mPhoneStateBroadcastReceiver,
                        filter);
            } catch (Throwable ignored) {
            }
        }
    }

    void handleSystemSchemeReceiver(IntentFilter filter) {
        if (!hasActionChanged(filter, mSystemSchemeBroadcastReceiver)) {
            return;
        }
        if (mSystemSchemeBroadcastReceiver != null) {
            try {
                if (LogUtils.isLogEnable()) {
                    LogUtils.d(TAG, "Unregister system scheme receiver");
                }
                ContextHolder.getAppContext().unregisterReceiver(mSystemSchemeBroadcastReceiver);
            } catch (Throwable ignored) {
            }

            mSystemSchemeBroadcastReceiver = null;
        }
        if (filter != null && filter.countActions() > 0) {
            // A filter with data schemes matches only intents whose data has one of these schemes,
            // as package and media broadcasts carry.
            filter.addDataScheme("package");
            filter.addDataScheme("file");
            mSystemSchemeBroadcastReceiver = new InnerBroadcastReceiver(filter);

            try {
                ContextHolder.getAppContext().registerReceiver(mSystemSchemeBroadcastReceiver,
                        filter);
            } catch (Throwable ignored) {
            }
        }
    }

    void handleSystemReceiver(IntentFilter filter) {
        if (!hasActionChanged(filter, mSystemBroadcastReceiver)) {
            return;
        }
        if (mSystemBroadcastReceiver != null) {
            try {
                if (LogUtils.isLogEnable()) {
                    LogUtils.d(TAG, "Unregister system receiver");
                }
                ContextHolder.getAppContext().unregisterReceiver(mSystemBroadcastReceiver);
            } catch (Throwable ignored) {
            }

            mSystemBroadcastReceiver = null;
        }
        if (filter != null && filter.countActions() > 0) {
            mSystemBroadcastReceiver = new InnerBroadcastReceiver(filter);
            try {
                ContextHolder.getAppContext().registerReceiver(mSystemBroadcastReceiver, filter);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Platform-side receiver; it keeps its filter so hasActionChanged can compare the next filter
     * against it.
     */
    static class InnerBroadcastReceiver extends BroadcastReceiver {
        IntentFilter mIntentFilter;

        InnerBroadcastReceiver(IntentFilter filter) {
            mIntentFilter = filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if (intent.getAction() == null) {
                return;
            }
            // Read here because the sticky flag is only valid during onReceive; it is true when
            // the platform replays a sticky broadcast at registration.
            boolean initialStickyBroadcast = isInitialStickyBroadcast();

            // Delivery moves to the main looper so it runs on the same thread that changes the
            // subscriber list.
            CVBroadcastManager.getInstance().getBroadcastHandler().post(new
                    EventRunnable(intent, initialStickyBroadcast));
        }
    }

    static class EventRunnable implements Runnable {
        Intent mIntent;
        boolean mIsInitialStickyBroadcast;

        public EventRunnable(Intent intent, boolean isInitialStickyBroadcast) {
            mIntent = intent;
            mIsInitialStickyBroadcast = isInitialStickyBroadcast;
        }

        @Override
        public void run() {
            if (LogUtils.isLogEnable()) {
                LogUtils.d(TAG, "Receiver broadcast : " + mIntent.getAction());
            }

            ArrayList<CVBroadcastReceiver> boardcastReceivers =
                    CVBroadcastManager.getInstance().getBroadcastReceivers();
            if (boardcastReceivers == null) {
                return;
            }
            for (CVBroadcastReceiver it : boardcastReceivers) {
                if (it == null) {
                    continue;
                }
                if (it.getIntentFilter() == null) {
                    continue;
                }
                if (!it.getIntentFilter().hasAction(mIntent.getAction())) {
                    continue;
                }
                // A sticky broadcast replayed at registration, such as the current battery state,
                // reaches only subscribers that opt in through needInitialStickyBroadcast.
                if (mIsInitialStickyBroadcast && !it.needInitialStickyBroadcast()) {
                    continue;
                }
                it.onReceive(mIntent);
            }
        }
    }

    /**
     * Non-static so it can reach the manager's version, lock, bind helpers and receiver fields.
     */
    class RegisterRunnable implements Runnable {
        HashSet<String> mActions;
        int mVersion;

        RegisterRunnable(int version, HashSet<String> actions) {
            mActions = actions;
            mVersion = version;
        }

        public void run() {
            synchronized (mDataLock) {
                // A newer change was posted after this one, so this stale action set is dropped.
                // Example: runnables for versions 3 and 4 queued back to back leave only 4 doing
                // work.
                if (mVersion != mActionVersion) {
                    return;
                }
            }

            IntentFilter sysFilter = new IntentFilter();
            IntentFilter sysSchemeFilter = new IntentFilter();
            IntentFilter phoneStateFilter = new IntentFilter();
            IntentFilter customFilter = new IntentFilter();
            // Each action goes to the first group that claims it, in the order system, scheme,
            // phone state; any unclaimed action is custom.
            for (String it : mActions) {
                if (TextUtils.isEmpty(it)) {
                    continue;
                }
                if (bindSystemIntentFilter(it, sysFilter)) {
                    continue;
                } else if (bindSystemSchemeIntentFilter(it, sysSchemeFilter)) {
                    continue;
                } else if (bindPhoneStateIntentFilter(it, phoneStateFilter)) {
                    continue;
                }
                customFilter.addAction(it);
            }

            // All four handlers run even for empty filters, so a group that lost all its actions
            // has its receiver unregistered.
            handleSystemReceiver(sysFilter);
            handleSystemSchemeReceiver(sysSchemeFilter);
            handlePhoneStateReceiver(phoneStateFilter);
            handleCustomReceiver(customFilter);
        }
    }
}
