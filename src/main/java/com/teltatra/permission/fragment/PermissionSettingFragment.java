/*
 * Headless fragment that sends the user to a settings screen and re-checks the permissions on
 * return. onResume launches the activity once, using the action's intent or this package's
 * app-details page. If the first launch throws, it falls back to that page. onActivityResult
 * removes the fragment and, for its own request code, either reports granted to the request
 * callback or calls goNext to continue the chain.
 */
package com.teltatra.permission.fragment;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.teltatra.core.utils.LogUtils;
import com.teltatra.permission.Permissions;
import com.teltatra.permission.action.IAction;
import com.teltatra.permission.action.PermissionSettingsRequestAction;

import java.util.Random;

public class PermissionSettingFragment extends Fragment {
    Permissions mPermissions;
    IAction mAction;
    PermissionSettingsRequestAction mPermissionSettingRequest;
    /**
     * A random code from 0 to 99 that matches this launch to its result.
     */
    int mRequestCode = new Random().nextInt(100);
    /**
     * Prevents a relaunch when the fragment resumes again after the user comes back from settings.
     */
    boolean mHasRequest = false;
    Intent mIntent = null;

    public void with(Permissions permissions,IAction action,PermissionSettingsRequestAction settingRequest){
        this.mPermissions = permissions;
        this.mAction = action;
        this.mPermissionSettingRequest = settingRequest;
        mIntent = settingRequest.getIntent();

    }

    @Override
    public void onResume() {
        super.onResume();
        if(mHasRequest){
            return;
        }
        mHasRequest = true;
        goToSettingActivity();
    }

    private void goToSettingActivity(){
        // If the chosen intent cannot be launched, the default page is tried; failures of either
        // launch are only logged.
        Intent intent = mIntent == null ? getDefault() : mIntent;
        try {
            startActivityForResult(intent,mRequestCode);
        }catch (Exception e){
            LogUtils.printStackTrace(e);
            try {
                startActivityForResult(getDefault(),mRequestCode);
            }catch (Exception e1){
                LogUtils.printStackTrace(e1);
            }
        }
    }

    Intent getDefault(){
        // App-details settings page for this app's own package, addressed by a package: URI.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + ContextHolder.getPackageName()));
        return intent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        removeFragment();

        // The settings activity's resultCode is not used; the permission state read afterwards
        // decides the outcome.
        if(mRequestCode == requestCode){
            CVExecutorSupplier.getInstance().getMainThreadExecutor().execute(()->{
                // Re-checks through the action's default checkPermission, which needs every
                // permission granted even in one-permission mode. Example: {A granted, B denied}
                // leads to goNext.
                int result = mPermissionSettingRequest.checkPermission(mPermissions);
                if(result == PERMISSION_GRANTED){
                    if(mPermissions.getCallBack() != null){
                        // Reports the full requested list, not only the permissions that ended up
                        // granted.
                        mPermissions.getCallBack().onGranted(mPermissions.getPermission());
                    }
                }else{
                    mAction.goNext();
                }
            },300L);
        }
    }

    void removeFragment(){
        try {
            this.getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }catch (Throwable e){
            LogUtils.printStackTrace(e);
        }
    }
}
