/*
 * Headless fragment that makes one runtime permission request for a Permissions chain and turns
 * the answer into either a granted callback or the chain's next step. onResume asks once. The
 * result callback removes the fragment and reduces the grant results to a single value. Granted
 * calls the request's callback directly, and anything else calls goNext.
 */
package com.teltatra.permission.fragment;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.app.Fragment;

import com.teltatra.core.utils.LogUtils;
import com.teltatra.permission.Permissions;
import com.teltatra.permission.action.IAction;
import com.teltatra.permission.action.IPermissionCallBack;

import java.util.Random;

public class PermissionFragment extends Fragment {
    /**
     * A random code from 0 to 99 identifies this fragment's request; results carrying any other
     * code are ignored.
     */
    int requestCode = new Random().nextInt(100);
    Permissions mPermissions;
    IAction mAction;
    /**
     * Set on the first onResume, so resuming after the system dialog closes does not ask again.
     */
    boolean mHasRequest = false;

    public PermissionFragment(){}

    public  void with(Permissions permissions,IAction action){
        this.mPermissions = permissions;
        this.mAction = action;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        try {
            // Removed before the result is handled, so the fragment is gone whether the chain then
            // ends or continues; a failed removal is only logged.
            this.getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }catch (Throwable e){
            LogUtils.printStackTrace(e);
        }


        processResult(requestCode, permissions, grantResults);
    }

    private  void processResult(int requestCode, String[] permissions, int[] grantResults){
        // Granted ends the chain here without goNext. Denied hands control to the next queued
        // action, and when the queue is empty the request reports onDenied.
        if(requestCode == this.requestCode){
                int res = getGrantResult(grantResults);
                if(res == PERMISSION_GRANTED){
                    IPermissionCallBack callBack = this.mPermissions.getCallBack();
                    if(callBack != null){
                        // Passes the permission array delivered by the system with the result.
                        callBack.onGranted(permissions);
                    }
                } else {
                    mAction.goNext();
                }
        }
    }



    /**
     * Default mode: the first DENIED wins, otherwise the last value. One-permission mode: the
     * first GRANTED wins. Example: [GRANTED, DENIED] gives DENIED by default and GRANTED in
     * one-permission mode. An empty array, as when the request is interrupted, gives
     * PERMISSION_DENIED.
     */
    private int getGrantResult( int[] grantResults){
        int result = PERMISSION_DENIED;
        for(int grant : grantResults){
            if(mPermissions.isOnePermissionAsGranted()){
              if(grant  == PERMISSION_GRANTED){
                  result = grant;
                  break;
              }else{
                  result = grant;
              }
            }else{
                if(grant  == PERMISSION_DENIED){
                  result = grant;
                  break;
                }else{
                  result = grant;
                }
            }
        }
        return  result;
    }


    @Override
    public void onResume() {
        super.onResume();
        if(mHasRequest){
            return;
        }
        mHasRequest = true;
        if (mPermissions != null && mPermissions.getPermission() != null) {
            // Uses the list set through Permissions.with(String...) together with this fragment's
            // random code.
            this.requestPermissions(mPermissions.getPermission(), requestCode);
        }
    }
}
