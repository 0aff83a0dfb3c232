package com.teltatra.permission;

import android.app.Activity;
import android.content.Context;

/**
 * The platform calls behind the permission checks, chosen by {@link PermissionFactory}.
 */
public abstract class PermissionAPI {
    public abstract int checkSelfPermission(Context context, String permission);

    public abstract boolean shouldShowReason(Activity activity, String permission);
}
