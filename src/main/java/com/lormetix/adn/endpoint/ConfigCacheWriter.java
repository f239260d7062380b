package com.lormetix.adn.endpoint;

import com.lormetix.adn.prefs.DeviceUtils;
import com.lormetix.adn.prefs.PrefsStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad server endpoints the remote app config names, kept in memory and in prefs so that a
 * later start can reach the server before its config has loaded again. Endpoint keys of
 * {@code app_config}: {@code ad_load_url} (ad requests), {@code install_report_url} (install
 * records) and {@code event_report_url} (reports). Also caches the user agent requests are sent
 * with.
 */
public abstract class ConfigCacheWriter {
    public static final String PREFS_KEY = "adn_endpoints";
    public static final String AD_LOAD_URL = "ad_load_url";
    public static final String INSTALL_REPORT_URL = "install_report_url";
    public static final String EVENT_REPORT_URL = "event_report_url";
    public static final String[] KEYS = {AD_LOAD_URL, INSTALL_REPORT_URL, EVENT_REPORT_URL};

    public static volatile JSONObject endpoints;
    public static volatile String userAgent;

    /**
     * Takes the endpoints of a newly loaded app config; an endpoint the config leaves out is
     * cleared.
     */
    public static void write(JSONObject appConfig) {
        // Built fresh, not merged, so an endpoint missing from this config is dropped instead of
        // kept from the last.
        JSONObject cached = new JSONObject();
        for (String key : KEYS) {
            // A null config clears every endpoint; empty strings are never stored.
            String url = appConfig == null ? "" : appConfig.optString(key, "");
            if (!url.isEmpty()) {
                try {
                    cached.put(key, url);
                } catch (JSONException ignored) {
                }
            }
        }
        // Set before the prefs write, so readers in this process use the new endpoints at once.
        endpoints = cached;
        PrefsStore.putString(PREFS_KEY, cached.toString());
    }

    public static String get(String key) {
        JSONObject current = endpoints;
        if (current == null) {
            // Loaded from prefs the first time only; stored text that isn't valid JSON counts as
            // no endpoints. Two threads racing here only repeat the read.
            try {
                current = new JSONObject(PrefsStore.getString(PREFS_KEY, "{}"));
            } catch (JSONException e) {
                current = new JSONObject();
            }
            endpoints = current;
        }
        // Empty, never null, for an endpoint not known.
        return current.optString(key, "");
    }

    /**
     * Where ad requests go; empty until a config has named it.
     */
    public static String getUrl() {
        return get(AD_LOAD_URL);
    }

    public static String getInstallUrl() {
        return get(INSTALL_REPORT_URL);
    }

    public static String getReportUrl() {
        return get(EVENT_REPORT_URL);
    }

    public static String getUserAgent() {
        // Read once into a local so a concurrent write can't change it between the check and the
        // return.
        String agent = userAgent;
        if (agent == null) {
            agent = DeviceUtils.getUserAgent();
            // Kept only once the SDK has a context, so the WebView's agent replaces the fallback.
            if (DeviceUtils.context() != null) {
                userAgent = agent;
            }
        }
        return agent;
    }
}
