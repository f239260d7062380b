package com.lormetix.adn.privacy;

import com.lormetix.adn.config.ConfigManager;
import com.lormetix.adn.request.AdError;
import com.lormetix.adn.request.AdInternalError;

import org.json.JSONObject;

/**
 * The privacy settings the ad server holds for this app, the {@code privacy} object of the remote
 * app config: {@code age_restricted} (1 blocks ad requests), {@code device_info} (0 leaves device
 * info out of compact requests) and {@code manual_config} (sent back in authority_info).
 */
public class PrivacyConfigManager {
    public static final PrivacyConfigManager INSTANCE = new PrivacyConfigManager();

    public static PrivacyConfigManager getInstance() {
        return INSTANCE;
    }

    /**
     * The privacy object, or null while no config holding one has loaded.
     */
    public JSONObject getConfig() {
        // Anything other than a JSON object, including the lookup default, means no config.
        Object value = ConfigManager.getInstance().lookup("privacy", "");
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /**
     * The error that stops ad requests, or null when they may go out.
     */
    public AdInternalError getBlockingError() {
        JSONObject config = getConfig();
        // Only an exact 1 blocks requests. A missing key reads as 0, so requests go out without a
        // config.
        return config != null && config.optInt("age_restricted") == 1 ? AdError.fromCode(6000) : null;
    }

    public Object getManualConfig() {
        JSONObject config = getConfig();
        return config == null ? null : config.opt("manual_config");
    }

    public boolean isDeviceInfoAllowed() {
        JSONObject config = getConfig();
        // Allowed when there is no config or no key. A value such as 0 withholds device info.
        return config == null || config.optInt("device_info", 1) == 1;
    }
}
