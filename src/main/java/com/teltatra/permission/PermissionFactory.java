package com.teltatra.permission;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Process;

/**
 * Runtime permissions exist from API 23; below it a permission is granted at install time and no
 * reason is ever shown.
 */
class PermissionFactory {
    static PermissionAPI get() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new PermissionAPI24();
        }
        return new PermissionAPI() {
            @Override
            public int checkSelfPermission(Context context, String permission) {
                return context.checkPermission(permission, Process.myPid(), Process.myUid());
            }

            @Override
            public boolean shouldShowReason(Activity activity, String permission) {
                return false;
            }
        };
    }
}
