package com.teltatra.core.base;

import com.teltatra.basicinfo.google.GooglePlayInfoManager;

/**
 * App facts other parts of the library read without blocking.
 */
public class AppInfoHolder {

    public enum AppInfoId {
        APP_INFO_GAID
    }

    /**
     * APP_INFO_GAID: the advertising id GooglePlayInfoManager has already stored, or "".
     */
    public static String getAppInfo(AppInfoId id) {
        return id == AppInfoId.APP_INFO_GAID ? GooglePlayInfoManager.getInstance().getExistGoogleAdId() : null;
    }
}
