/*
 * Reports whether the app may post notifications, either app-wide or for one channel. It picks a
 * platform API by SDK level and returns the int codes from NotifyEnableStatus, with 3 and 4 added
 * for channel checks. It also opens the notification or general settings screen, collapses the
 * status bar panel through reflection, and reads the app's and the system's layout direction.
 */
package com.teltatra.core.utils.sys;

import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.utils.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 通知工具类
 *
 */
public final class NotifyUtils {
    /**
     * SDK >= 24
     * return NotificationManager.areNotificationsEnabled;
     * SDK >= 19;
     * check AppOp
     */
    public static boolean isNotifyEnabled() {
        // CHECK_FAIL counts as disabled here.
        return checkNotifyStatus() == NotifyUtils.NotifyEnableStatus.ENABLE;
    }

    /**
     * SDK >= 24
     * return NotificationManager.areNotificationsEnabled;
     * SDK >= 19;
     * check AppOp
     */
    public static int checkNotifyStatus() {
        // The NotificationManager is used only in the N-and-later branch.
        Context context = ContextHolder.getAppContext();
        NotificationManager notificationManager = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return (notificationManager.areNotificationsEnabled()) ? NotifyUtils.NotifyEnableStatus.ENABLE : NotifyUtils.NotifyEnableStatus.DISABLE;
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;
            try {
                // checkOpNoThrow and OP_POST_NOTIFICATION are reached by reflection; the field is
                // static, so the Integer.class passed to get is ignored. Any reflection failure,
                // including a RuntimeException such as a failed cast, returns CHECK_FAIL.
                Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE,
                        String.class);
                Field opPostNotificationField = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
                int value = (Integer) opPostNotificationField.get(Integer.class);
                return ((Integer) checkOpNoThrowMethod.invoke(appOps, value, uid, pkg) ==
                        AppOpsManager.MODE_ALLOWED) ? NotifyUtils.NotifyEnableStatus.ENABLE : NotifyUtils.NotifyEnableStatus.DISABLE;
            } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException
                    | InvocationTargetException | IllegalAccessException | RuntimeException e) {
                return NotifyUtils.NotifyEnableStatus.CHECK_FAIL;
            }
        } else {
            // Below KitKat, notifications are reported as enabled without any check.
            return NotifyUtils.NotifyEnableStatus.ENABLE;
        }
    }

    /**
     * 打开通知设置
     */
    public static void openNotifySetting( ) {
        Intent intent = null;
        Context context = ContextHolder.getAppContext();
        intent = new Intent();
        // Needed because the activity is started from the application context rather than from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // From O the package goes in the "android.provider.extra.APP_PACKAGE" extra. Lollipop
            // up to O pass the package and uid as "app_package" and "app_uid". Older versions fall
            // back to the general settings screen.
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        } else {
            intent = null;
        }

        if (intent == null) {
            openSystemSetting(context);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Returns DISABLE when the channel's importance is IMPORTANCE_NONE and ENABLE otherwise. Below
     * API 26 it returns CHECK_FAIL, and an exception keeps 3. Callers therefore see five values, 0
     * to 4.
     */
    public static int checkChannelStatus(String channelId) {
        if(isEqualORAboveApi26()){
            // 3: manager unavailable or query failed, 4: channel not found
            int status = 3;
            try {
                NotificationManager notificationManager =
                        (NotificationManager) ContextHolder.getAppContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                if(notificationManager != null) {
                    NotificationChannel notificationChannel = notificationManager
                            .getNotificationChannel(channelId);
                    if (notificationChannel != null) {
                        status = notificationChannel.getImportance() == NotificationManager.IMPORTANCE_NONE ?
                                NotifyUtils.NotifyEnableStatus.DISABLE : NotifyUtils.NotifyEnableStatus.ENABLE;
                    } else {
                        status = 4;
                    }
                }
            } catch (Exception e) {
                LogUtils.printStackTrace(e);
            }
            return status;
        } else {
            return NotifyUtils.NotifyEnableStatus.CHECK_FAIL;
        }
    }


    public static boolean isEqualORAboveApi26() {
        return isEqualORAboveTargetApi(Build.VERSION_CODES.O);
    }

    public static boolean isEqualORAboveTargetApi(int api) {
        return Build.VERSION.SDK_INT >= api;
    }

    /**
     * Codes 0 to 2; checkChannelStatus also returns 3 and 4, which have no names here.
     */
    public interface NotifyEnableStatus {
        int DISABLE = 0;
        int ENABLE = 1;
        int CHECK_FAIL = 2;
    }

    /**
     * 打开系统设置
     */
    private static void openSystemSetting(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction("android.settings.SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }


    /**
     * Looks up the "statusbar" system service by name and calls "collapse" up to Jelly Bean, or
     * "collapsePanels" after that. A null service means no call, and any reflection failure is
     * logged and swallowed.
     */
    public static void collapseStatusBar(Context context) {
        try {
            Method collapse = null;

            Object statusBarService = context.getSystemService("statusbar");

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                if (statusBarService != null) {
                    collapse = statusBarService.getClass().getMethod("collapse");
                }
            } else if (statusBarService != null) {
                collapse = statusBarService.getClass().getMethod("collapsePanels");
            }
            if (collapse != null) {
                collapse.invoke(statusBarService);
            }
        } catch (Exception ex) {
            LogUtils.printStackTrace(ex);
        }
    }

    public static boolean isAppRtlLayout() {
        return getAppLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
    /**
     * Falls back to LTR when the app's configuration cannot be read.
     */
    public static int getAppLayoutDirection() {
        int layoutDirection = View.LAYOUT_DIRECTION_LTR;
        try {
            layoutDirection = ContextHolder.getAppContext()
                    .getResources().getConfiguration().getLayoutDirection();
        } catch (Exception ex) {
            LogUtils.printStackTrace(ex);
        }
        return layoutDirection;
    }

    /**
     * Reads the system-wide configuration through Resources.getSystem(), so it can differ from
     * getAppLayoutDirection when the app's own configuration differs. Any failure reports false.
     */
    public static boolean isSysRtlLayout() {
        boolean isRtlLayout = false;
        try {
            if (Resources.getSystem().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                isRtlLayout = true;
            }
        } catch (Exception ex) {
            LogUtils.printStackTrace(ex);
        }
        return isRtlLayout;
    }
}
