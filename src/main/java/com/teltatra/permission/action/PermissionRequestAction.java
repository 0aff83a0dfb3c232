package com.teltatra.permission.action;

import android.app.FragmentManager;

import com.teltatra.permission.Permissions;
import com.teltatra.permission.fragment.PermissionFragment;

/**
 * Shows the system permission dialog through a headless PermissionFragment.
 */
public class PermissionRequestAction implements IPermissionAction {

    @Override
    public void start(IAction controller, Permissions permissions) {
        FragmentManager fragmentManager = permissions.getFragmentManager();
        // Without an activity no fragment can be shown, so the request ends as denied.
        if (fragmentManager != null) {
            PermissionFragment fragment = new PermissionFragment();
            fragment.with(permissions, controller);
            fragmentManager.beginTransaction().add(fragment, fragment.toString()).commitAllowingStateLoss();
        } else {
            controller.cancel();
        }
    }
}
