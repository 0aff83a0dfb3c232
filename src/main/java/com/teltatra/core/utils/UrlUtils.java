package com.teltatra.core.utils;

import android.text.TextUtils;

public class UrlUtils {

    /**
     * Appends "a=b&c=d" style params with '?' or '&', whichever the url needs.
     */
    public static String addParamsToUrl(String url, String params) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(params)) {
            return url;
        }
        return url + (url.indexOf('?') < 0 ? "?" : "&") + params;
    }
}
