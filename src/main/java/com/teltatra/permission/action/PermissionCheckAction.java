package com.teltatra.permission.action;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import com.teltatra.permission.Permissions;

/**
 * First action of a request: when every permission is already granted the request ends as
 * granted, otherwise the next action runs.
 */
public class PermissionCheckAction implements IPermissionAction {

    @Override
    public void start(IAction controller, Permissions permissions) {
        if (checkPermission(permissions) == PERMISSION_GRANTED) {
            if (permissions.getCallBack() != null) {
                permissions.getCallBack().onGranted(permissions.getPermission());
            }
        } else {
            controller.goNext();
        }
    }
}
