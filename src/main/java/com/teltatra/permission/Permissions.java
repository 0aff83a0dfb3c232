/*
 * Builds and runs a permission request for one Activity as a queue of actions. Callers set
 * permissions and optional before and declined actions through chained calls. request() then fills
 * a deque in a fixed order, and doAction pops each action and starts it on the main thread. Each
 * action gets an IAction controller: goNext starts the next queued action and cancel reports
 * denial. An empty queue also reports denial, so the callback hears onDenied once the chain runs
 * out. The callback is wrapped so the global one set by init hears every result before the
 * per-request one.
 */
package com.teltatra.permission;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Looper;

import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.teltatra.permission.action.IAction;
import com.teltatra.permission.action.IPermissionAction;
import com.teltatra.permission.action.IPermissionCallBack;
import com.teltatra.permission.action.PermissionCheckAction;
import com.teltatra.permission.action.PermissionRequestAction;
import com.teltatra.permission.action.PermissionSettingsRequestAction;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class Permissions {
    final String TAG = "Permissions";
    static IPermissionCallBack sPermissionCallback;
    static PermissionAPI mPermissionApi ;

    List<IPermissionAction> mBeforeRequestActions = new ArrayList<>();
    List<IPermissionAction> mAfterDeclinedRequestActions = new ArrayList<>();
    ArrayDeque<IPermissionAction> mAllRequestActions = new ArrayDeque<>();

    String[] mPermission;
    IPermissionCallBack mCallBack = null;
    Activity mActivity;

    /**
     * When true, PermissionFragment counts the request as granted if any one permission is
     * granted, instead of needing all of them.
     */
    boolean mOnePermissionAsGranted = false;
    static {
        // Chosen once per class load and shared by every static check helper below.
        mPermissionApi = PermissionFactory.get();
    }

    public IPermissionCallBack getCallBack() {
        return mCallBack;
    }

    public static void init(IPermissionCallBack callBack) {
        sPermissionCallback = callBack;
    }
    public Permissions(Activity activity) {
        this.mActivity = activity;
    }

    public  Permissions asGrantedWithOnePermission(){
        this.mOnePermissionAsGranted = true;
        return  this;
    }

    public  boolean isOnePermissionAsGranted(){
        return  this.mOnePermissionAsGranted;
    }

    public String[] getPermission() {
        return mPermission;
    }

    public static Permissions with(Activity activity) {
        return new Permissions(activity);
    }

    /**
     * Returns the first PERMISSION_DENIED found, otherwise the last result, so every permission
     * must be granted and asGrantedWithOnePermission has no effect here. Example: {A granted, B
     * denied} stops at B and returns DENIED. An empty array never enters the loop and returns
     * DENIED.
     */
    public int checkPermissions() {
        int result=PERMISSION_DENIED;
        if(mPermission ==null){
            return result; //no permissions set, treated as denied
        }

        for(String perm : mPermission){
          result = checkPermission(getContext(),perm);
            if(result ==  PERMISSION_DENIED){
                break;
            }
        }
        return  result;

    }

    /**
     * Replaces rather than appends, so the last call sets the whole list; the varargs array
     * reference is stored as given.
     */
    public Permissions with(String... strPermission) {
        this.mPermission = strPermission;
        return this;
    }

    static public int checkPermission(Context context, String permission) {
        return mPermissionApi.checkSelfPermission(context,permission);
    }

    static public boolean checkPermissionGranted(Context context, String permission) {
        return  mPermissionApi.checkSelfPermission(context,permission) == PERMISSION_GRANTED;
    }

    static public boolean shouldShowReason(Activity activity, String permission) {
        return mPermissionApi.shouldShowReason(activity, permission);
    }

    /**
     * The queue order is the check action, every before-action, the request action, then the
     * declined actions followed by a settings action. The settings action is added only when at
     * least one declined action exists.
     */
    public void request( IPermissionCallBack callBack) {
        mCallBack = new RequestCallbackWrapper(sPermissionCallback, callBack);
        mAllRequestActions.add(new PermissionCheckAction());
        if (mBeforeRequestActions.size() > 0) {
            mAllRequestActions.addAll(mBeforeRequestActions);
        }
        mAllRequestActions.add(new PermissionRequestAction());
        if (mAfterDeclinedRequestActions.size() > 0) {
            mAllRequestActions.addAll(mAfterDeclinedRequestActions);
            mAllRequestActions.add(new PermissionSettingsRequestAction());
        }

        // Actions always start on the main thread; when called from another thread, doAction is
        // posted to the main-thread executor.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            doAction();
        } else {
            CVExecutorSupplier.getInstance().getMainThreadExecutor().execute(() ->doAction());
        }
    }

    /**
     * Variant with caller-chosen steps. A null curAction or action is skipped, and no settings
     * action is appended, so the queue is curAction, the before-actions, action, then the declined
     * actions.
     */
    public void request( IPermissionCallBack callBack,IPermissionAction curAction,IPermissionAction action) {
        mCallBack = new RequestCallbackWrapper(sPermissionCallback, callBack);
        if(curAction != null) {
            mAllRequestActions.add(curAction);
        }
        if (mBeforeRequestActions.size() > 0) {
            mAllRequestActions.addAll(mBeforeRequestActions);
        }
        if(action != null) {
            mAllRequestActions.add(action);
        }
        if (mAfterDeclinedRequestActions.size() > 0) {
            mAllRequestActions.addAll(mAfterDeclinedRequestActions);
        }

        if (Looper.getMainLooper() == Looper.myLooper()) {
            doAction();
        } else {
            CVExecutorSupplier.getInstance().getMainThreadExecutor().execute(() ->doAction());
        }
    }

    public Permissions withBeforeAction(IPermissionAction action) {
        mBeforeRequestActions.add(action);
        return this;
    }

    public Permissions withDeclinedAction(IPermissionAction action) {
        mAfterDeclinedRequestActions.add(action);
        return this;
    }

    /**
     * Pops one action per call, and the chain moves on only when that action calls goNext, so
     * actions run strictly one at a time. Success never comes back through here, because the
     * fragments call onGranted themselves and stop calling goNext.
     */
    void doAction() {
        IPermissionAction nextAction = getNextAction();
        if (nextAction != null) {
            nextAction.start(new IAction() {
                @Override
                public void goNext() {
                    doAction();
                }

                @Override
                public void cancel() {
                    if(mCallBack != null){
                        mCallBack.onDenied(mPermission);
                    }
                }
            }, this);
        }else{
            // The queue is exhausted, meaning every step passed control on without success, so the
            // request ends as denied.
            if(mCallBack != null){
                mCallBack.onDenied(mPermission);
            }
        }
    }

    /**
     * add appends at the tail and pop takes from the head, so actions run in insertion order.
     */
    private IPermissionAction getNextAction() {
        if (!mAllRequestActions.isEmpty()) {
            return mAllRequestActions.pop();
        }
        return null;
    }

    /**
     * Null when no Activity is held; PermissionSettingsRequestAction then cancels instead of
     * showing its fragment.
     */
    public FragmentManager getFragmentManager() {
        if (mActivity == null) {
            return null;
        } else {
            return mActivity.getFragmentManager();
        }
    }

    public Context getContext() {
        if (mActivity != null) {
            return mActivity;
        } else {
            return null;
        }
    }

}
