/*
 * Holds the SDK's remote configuration as two JSON objects, an app-wide one and one keyed by
 * placement id, and answers typed lookups against them. load parses both from a server response,
 * derives the negative-feedback flag and a server clock offset, then persists the app config and
 * notifies other components. Every getter funnels into lookup, where a placement entry overrides
 * the app-wide value. The format-aware getters first try a key suffixed with the ad format's type.
 * Each field is replaced whole rather than edited in place.
 */
package com.lormetix.adn.config;

import android.os.SystemClock;
import android.text.TextUtils;

import com.lormetix.adn.ads.LormeTixAdFormat;
import com.lormetix.adn.endpoint.ConfigCacheWriter;
import com.lormetix.adn.tracking.WebScriptRepository;
import com.lormetix.adn.json.JsonBuilder;

import org.json.JSONObject;

public class ConfigManager {
    public abstract static class Holder {
        public static final ConfigManager INSTANCE = new ConfigManager();
    }

    public static ConfigManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Assigned in place of a config that fails to parse, so lookups never see a null object.
     */
    public static final JSONObject EMPTY_JSON = new JSONObject();

    public volatile JSONObject appConfig = EMPTY_JSON;
    public volatile JSONObject placementConfig = EMPTY_JSON;
    /**
     * Server time minus elapsedRealtime at the moment of the last timestamped load.
     */
    public volatile long timeOffset;
    public volatile boolean negativeFeedbackSupported = false;

    public void load(JSONObject source, boolean updateTimestamp) {
        JsonBuilder appStore = new JsonBuilder(source.optString("app_config"));
        JsonBuilder placementStore = new JsonBuilder(source.optString("placement_config"));

        JSONObject newAppConfig = appStore.getJson();
        JSONObject newPlacementConfig = placementStore.getJson();

        boolean hasNegativeFeedbackFlag = source.optBoolean("support_negative_feedback");

        // Assigned before the sknfe read below, which must see the new app config.
        appConfig = (newAppConfig != null) ? newAppConfig : EMPTY_JSON;
        placementConfig = (newPlacementConfig != null) ? newPlacementConfig : EMPTY_JSON;

        boolean supported = false;
        if (hasNegativeFeedbackFlag) {
            // The empty placement id makes lookup skip placements, so only the app config's sknfe
            // counts. If it is missing or not an integer, the default 1 applies and the server
            // flag alone enables support.
            int nfeFlag = getIntOr("sknfe", "", 1);
            supported = (nfeFlag == 1);
        }
        negativeFeedbackSupported = supported;

        if (updateTimestamp) {
            long ts = source.optLong("cur_time_stamp");
            // For example, cur_time_stamp 1,000,000 at elapsedRealtime 200 gives an offset of
            // 999,800; getServerTime at elapsedRealtime 500 then returns 1,000,300. A missing
            // stamp reads as 0.
            timeOffset = ts - SystemClock.elapsedRealtime();
        }

        // Runs after all fields are assigned, so the written app config is the new one.
        ConfigCacheWriter.write(appConfig);
        AdRegistry.refresh();

        WebScriptRepository.getInstance().updateAdapters();
    }

    public boolean isNegativeFeedbackSupported() {
        return negativeFeedbackSupported;
    }

    public long getServerTime() {
        return timeOffset + SystemClock.elapsedRealtime();
    }

    public String getString(String flag, String placementId, LormeTixAdFormat lormeTixAdFormat, String defaultValue) {
        // A null result means the format-suffixed key is absent, so the plain key is tried with
        // the caller's default.
        String result = getStringOr(buildFormatKey(flag, lormeTixAdFormat), placementId, null);
        if (result == null)
            result = getStringOr(flag, placementId, defaultValue);
        return result;
    }

    public int getInt(String flag, String placementId, LormeTixAdFormat lormeTixAdFormat, int defaultValue) {
        // Integer.MIN_VALUE marks the format key as absent, so a stored MIN_VALUE is also treated
        // as absent and falls back to the plain key.
        int result = getIntOr(buildFormatKey(flag, lormeTixAdFormat), placementId, Integer.MIN_VALUE);
        if (result == Integer.MIN_VALUE)
            result = getIntOr(flag, placementId, defaultValue);
        return result;
    }

    public String getStringOr(String key, String placementId, String def) {
        Object value = lookup(key, placementId);
        return (value instanceof String) ? value.toString() : def;
    }

    public int getIntOr(String key, String placementId, int def) {
        Object value = lookup(key, placementId);
        // Only an Integer matches; a value such as 1.5 or the string "1" yields def.
        return (value instanceof Integer) ? (Integer) value : def;
    }

    public final String buildFormatKey(String flag, LormeTixAdFormat lormeTixAdFormat) {
        // For example, flag "abc" with type "x" gives "abc_x".
        return flag + "_" + lormeTixAdFormat.type;
    }

    public Object lookup(String key, String placementId) {
        Object placementValue = null;

        if (!TextUtils.isEmpty(placementId)) {
            JSONObject placementJson = placementConfig.optJSONObject(placementId);
            if (placementJson != null) {
                placementValue = placementJson.opt(key);
            }
        }

        // Reached when the placement id is empty, the placement is absent, or the key is missing
        // there.
        if (placementValue == null) {
            return appConfig.opt(key);
        }

        return placementValue;
    }
}
