package com.lormetix.adn.prefs;

import android.app.ActivityManager;
import android.content.Context;

import com.lormetix.adn.core.AppContextHolder;

/**
 * Whether the device is restricted in what it can run: a low-RAM device, where a WebView per script
 * engine is too heavy.
 */
public abstract class LowRamChecker {
    public static boolean isRestricted() {
        Context context = AppContextHolder.get().getContext();
        ActivityManager manager = context == null ? null : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // No context yet gives false: the device counts as unrestricted until the SDK has one.
        return manager != null && manager.isLowRamDevice();
    }
}
