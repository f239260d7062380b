package com.lormetix.adn.prefs;

import android.content.Context;
import android.provider.Settings;

import com.lormetix.adn.core.AppContextHolder;

public abstract class AndroidIdProvider {
    /**
     * The device's ANDROID_ID for this app, null before the SDK has a context.
     */
    public static String getAndroidId() {
        Context context = AppContextHolder.get().getContext();
        // Read from system settings on every call; nothing is cached here.
        return context == null ? null : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
