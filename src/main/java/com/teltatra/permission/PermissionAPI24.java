/*
 * Forwards permission checks and rationale queries straight to the platform's Context and Activity
 * methods, as the PermissionAPI implementation.
 */
package com.teltatra.permission;

import android.app.Activity;
import android.content.Context;

class PermissionAPI24 extends PermissionAPI{
    @Override
    public int checkSelfPermission(Context context, String permission) {
        return  context.checkSelfPermission(permission);
    }

    @Override
    public boolean shouldShowReason(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
