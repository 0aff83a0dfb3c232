/*
 * Fans a permission result out to two callbacks: first the global one from Permissions.init, then
 * the one passed to a single request. Either may be null, and a null callback is skipped.
 */
package com.teltatra.permission;

import com.teltatra.permission.action.IPermissionCallBack;

public class RequestCallbackWrapper implements IPermissionCallBack {
    IPermissionCallBack callBack ;
    IPermissionCallBack sCallBack ;

    public RequestCallbackWrapper(IPermissionCallBack sCallBack,IPermissionCallBack callBack) {
        this.callBack = callBack;
        this.sCallBack = sCallBack;
    }



    @Override
    public void onGranted( String... permissions) {
        if(sCallBack != null){
            sCallBack.onGranted(permissions);
        }
        if(callBack != null){
            callBack.onGranted(permissions);
        }
    }

    @Override
    public void onDenied(String... permissions) {
        if(sCallBack != null){
            sCallBack.onDenied(permissions);
        }
        if(callBack != null){
            callBack.onDenied(permissions);
        }
    }
}
