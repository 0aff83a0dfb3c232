/*
 * Chain step that opens a settings screen through a headless PermissionSettingFragment and lets
 * that fragment drive the controller.
 */
package com.teltatra.permission.action;

import android.app.FragmentManager;
import android.content.Intent;

import com.teltatra.permission.Permissions;
import com.teltatra.permission.fragment.PermissionSettingFragment;

public class PermissionSettingsRequestAction implements IPermissionAction{
    Intent intent;

    public Intent getIntent() {
        return intent;
    }

    /**
     * A null intent, like the no-argument constructor, makes the fragment fall back to this app's
     * details settings page.
     */
    public PermissionSettingsRequestAction(Intent intent) {
        this.intent = intent;
    }
    public PermissionSettingsRequestAction(){}

    Permissions permissions;

    @Override
    public void start(IAction controller, Permissions permissions) {
        this.permissions = permissions;
        FragmentManager fragmentManager = permissions.getFragmentManager();
        if(fragmentManager != null){
            PermissionSettingFragment fragment = new PermissionSettingFragment();
            fragment.with(permissions,controller,this);
            // The fragment is added without a view and committed with commitAllowingStateLoss, so
            // it commits even after the activity's state was saved. With no FragmentManager, the
            // chain is cancelled instead.
            fragmentManager.beginTransaction().add(fragment,fragment.toString()).commitAllowingStateLoss();
        }else{
            controller.cancel();
        }
    }

}
