package com.lormetix.adn.privacy;

import android.content.Context;
import android.content.SharedPreferences;

import com.lormetix.adn.core.AppContextHolder;

/**
 * The consent strings a consent management platform stored in the app's default shared
 * preferences, under the IAB TCF and GPP keys.
 */
public class ConsentInfo {
    public static final ConsentInfo INSTANCE = new ConsentInfo();

    public static ConsentInfo getInstance() {
        return INSTANCE;
    }

    public SharedPreferences prefs() {
        Context context = AppContextHolder.get().getContext();
        // Null until the app context is known, and every getter then reports no consent. The file
        // name is the one Android uses for the default shared preferences, where consent platforms
        // write the IAB keys.
        return context == null ? null
                : context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public String getTcString() {
        SharedPreferences prefs = prefs();
        return prefs == null ? null : prefs.getString("IABTCF_TCString", null);
    }

    public String getGppString() {
        SharedPreferences prefs = prefs();
        return prefs == null ? null : prefs.getString("IABGPP_HDR_GppString", null);
    }

    /**
     * 1 when GDPR applies, 0 when not, -1 when no platform said.
     */
    public int getGdprApplies() {
        SharedPreferences prefs = prefs();
        try {
            return prefs == null ? -1 : prefs.getInt("IABTCF_gdprApplies", -1);
        } catch (ClassCastException e) {
            return -1;
        }
    }
}
