package com.lormetix.adn.common;

import android.util.Log;

import com.lormetix.adn.core.AppContextHolder;

/**
 * Debug log of the SDK, written only when the app started it with debugging on.
 */
public abstract class Logger2 {
    public static void debug(String message) {
        AppContextHolder.Settings settings = AppContextHolder.get().getSettings();
        if (settings != null && settings.isDebugEnabled()) {
            Log.d("lormetix", message);
        }
    }
}
