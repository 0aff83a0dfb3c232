/*
 * One step of a permission request chain, advanced or stopped through the controller passed to
 * start.
 */
package com.teltatra.permission.action;

import com.teltatra.permission.Permissions;

public interface IPermissionAction {
    void start(IAction controller, Permissions permissions);

    default  int checkPermission(Permissions permissions){
        return  permissions.checkPermissions();
    };
}
