/*
 * Layers static per-format JSON overrides and per-ad experiment values on top of ConfigManager
 * lookups. Without an AdItem, getInt and getString take ConfigManager's answer as the default
 * (format-suffixed key first when a format is given). getIntForFormat or getStringForFormat then
 * replace it from the matching static config, or else from the static appConfig. With an AdItem,
 * the item's placement and format drive the ConfigManager lookup and the static configs are not
 * consulted; instead a key named flag_exp may point into the item's experiment config. In this
 * class only setFormatConfig fills the static fields.
 */
package com.lormetix.adn.config;

import com.lormetix.adn.ads.LormeTixAdFormat;
import com.lormetix.adn.ad.AdItem;

import org.json.JSONObject;

public abstract class ConfigReader {
    /**
     * Holds whichever config setFormatConfig received last, regardless of its format.
     */
    public static JSONObject appConfig;
    public static JSONObject rewardedConfig;
    public static JSONObject interstitialConfig;
    public static JSONObject bannerConfig;
    public static JSONObject nativeConfig;

    public static int getInt(String flag, int def, LormeTixAdFormat adtype, AdItem transaction) {
        int value;
        if (transaction == null) {
            if (adtype == null) {
                // A null adtype reads the plain key only, and the result is just a default that
                // the static configs can still override.
                value = getIntForFormat(flag, ConfigManager.getInstance().getIntOr(flag, null, def), adtype);
            } else
                value = getIntForFormat(flag, ConfigManager.getInstance().getInt(flag, null, adtype, def), adtype);
            return value;
        }

        int intVal = ConfigManager.getInstance().getInt(flag, transaction.getPlacementId(), transaction.getAdFormat(), def);
        JSONObject expConfig = transaction.getExperimentConfig();
        String expKey = getExpString(flag, transaction);
        // For example, with flag "abc": if the config holds abc_exp = 3, expKey is "3", and an
        // experiment config {"3": 7} yields 7. A missing "3" keeps intVal.
        if (expConfig != null && expKey != null)
            intVal = expConfig.optInt(expKey, intVal);

        return intVal;
    }

    public static String getString(String flag, String def, LormeTixAdFormat adtype, AdItem transaction) {
        String value;
        if (transaction == null) {
            if (adtype == null) {
                value = getStringForFormat(flag, ConfigManager.getInstance().getStringOr(flag, null, def), adtype);
            } else
                value = getStringForFormat(flag, ConfigManager.getInstance().getString(flag, null, adtype, def), adtype);
            return value;
        }

        String stringVal = ConfigManager.getInstance().getString(flag, transaction.getPlacementId(), transaction.getAdFormat(), def);
        JSONObject expConfig = transaction.getExperimentConfig();
        String expKey = getExpString(flag, transaction);
        if (expConfig != null && expKey != null)
            stringVal = expConfig.optString(expKey, stringVal);

        return stringVal;
    }

    /**
     * Resolves flag_exp first as a string, then as an integer turned into text, so both "a" and 3
     * work as experiment keys. It returns null when neither exists; a stored Integer.MIN_VALUE
     * counts as absent.
     */
    public static String getExpString(String flag, AdItem transaction) {
        String expKey = ConfigManager.getInstance().getString(
                expKey(flag),
                transaction.getPlacementId(),
                transaction.getAdFormat(),
                null
        );
        if (expKey == null) {
            Integer intKey = ConfigManager.getInstance().getInt(
                    expKey(flag),
                    transaction.getPlacementId(),
                    transaction.getAdFormat(),
                    Integer.MIN_VALUE
            );
            if (intKey != Integer.MIN_VALUE)
                expKey = intKey.toString();
        }
        return expKey;
    }

    public static String expKey(String flag) {
        return flag + "_exp";
    }

    /**
     * optInt coerces numeric strings and doubles, unlike ConfigManager.getIntOr, so a stored "5"
     * yields 5 here.
     */
    public static int getIntForFormat(String flag, int def, LormeTixAdFormat adtype) {
        if (adtype != null)
            switch (adtype) {
                case BANNER:
                    if (bannerConfig != null)
                        return bannerConfig.optInt(flag, def);
                    // A format whose static config is unset falls through to the static appConfig
                    // rather than returning def directly.
                    break;
                case INTERSTITIAL:
                    if (interstitialConfig != null)
                        return interstitialConfig.optInt(flag, def);
                    break;
                case NATIVE:
                    if (nativeConfig != null)
                        return nativeConfig.optInt(flag, def);
                    break;
                case REWARDED:
                    if (rewardedConfig != null)
                        return rewardedConfig.optInt(flag, def);
                    break;
            }
        // The static appConfig is used when adtype is null or the format's config is unset; def
        // survives only if that is also null or lacks the key.
        return appConfig == null ? def : appConfig.optInt(flag, def);
    }

    public static String getStringForFormat(String flag, String def, LormeTixAdFormat adtype) {
        if (adtype != null)
            switch (adtype) {
                case BANNER:
                    if (bannerConfig != null)
                        return bannerConfig.optString(flag, def);
                    break;
                case INTERSTITIAL:
                    if (interstitialConfig != null)
                        return interstitialConfig.optString(flag, def);
                    break;
                case NATIVE:
                    if (nativeConfig != null)
                        return nativeConfig.optString(flag, def);
                    break;
                case REWARDED:
                    if (rewardedConfig != null)
                        return rewardedConfig.optString(flag, def);
                    break;
            }
        return appConfig == null ? def : appConfig.optString(flag, def);
    }

    public static void setFormatConfig(JSONObject config, LormeTixAdFormat format) {
        // Every call overwrites appConfig, so it tracks the most recently set format config.
        appConfig = config;

        switch (format) {
            case BANNER:
                bannerConfig = config;
                break;
            case INTERSTITIAL:
                interstitialConfig = config;
                break;
            case NATIVE:
                nativeConfig = config;
                break;
            case REWARDED:
                rewardedConfig = config;
                break;
        }
    }
}
