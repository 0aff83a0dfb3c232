package com.teltatra.remoteconfig;

import com.teltatra.basicinfo.BasicInfoSettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers from the switches of the last remote config, which ConfigManager keeps in
 * BasicInfoSettings under KEY_SWITCHES as one JSON object of switch name to string value.
 */
public class RemoteConfig {
    public static final String KEY_SWITCHES = "cv_remote_config_switches";
    private static final RemoteConfig sInstance = new RemoteConfig();

    public static RemoteConfig getInstance() {
        return sInstance;
    }

    /**
     * "true" or "1" is on, any other value off; the default when the switch is absent.
     */
    public boolean getConfigEnable(String key, boolean defaultValue) {
        String value = getConfigValue(key, null);
        return value == null ? defaultValue : "true".equals(value) || "1".equals(value);
    }

    public String getConfigValue(String key, String defaultValue) {
        try {
            return new JSONObject(BasicInfoSettings.getInstance().getString(KEY_SWITCHES, "{}"))
                    .optString(key, defaultValue);
        } catch (JSONException e) {
            return defaultValue;
        }
    }
}
