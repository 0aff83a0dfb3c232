package com.teltatra.basicinfo.locale;

import java.util.Locale;

/**
 * Country and language codes of the device's locale, in lower case (e.g. "cn" and "zh").
 */
public class LocaleInfoManager {
    private static final LocaleInfoManager sInstance = new LocaleInfoManager();

    public static LocaleInfoManager getInstance() {
        return sInstance;
    }

    public String getCountryCode() {
        return Locale.getDefault().getCountry().toLowerCase(Locale.ROOT);
    }

    public String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }
}
