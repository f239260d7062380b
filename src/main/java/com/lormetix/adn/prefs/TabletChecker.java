package com.lormetix.adn.prefs;

import android.content.Context;

import com.lormetix.adn.core.AppContextHolder;

public abstract class TabletChecker {
    /**
     * A tablet's shorter side is at least 600 dp.
     */
    public static boolean isTablet() {
        Context context = AppContextHolder.get().getContext();
        // No context counts as not a tablet. 600 dp is a tablet; 599 is not.
        return context != null && context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
