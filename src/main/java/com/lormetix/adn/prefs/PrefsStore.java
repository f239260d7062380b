package com.lormetix.adn.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.lormetix.adn.core.AppContextHolder;

/**
 * The SDK's persisted key-value store (the app's SharedPreferences file {@code lormetix_adn}).
 * Before the SDK has a context, reads give the defaults and writes are dropped.
 */
public abstract class PrefsStore {
    /**
     * Renaming it leaves earlier values behind in the old file.
     */
    public static final String FILE_NAME = "lormetix_adn";

    public static SharedPreferences prefs() {
        Context context = AppContextHolder.get().getContext();
        // Looked up on every call, so writes start to land once the SDK has a context.
        return context == null ? null : context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        SharedPreferences prefs = prefs();
        return prefs == null ? defaultValue : prefs.getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            // apply writes to disk in the background; reads see the value at once, but a process
            // that dies first may lose it.
            prefs.edit().putString(key, value).apply();
        }
    }

    public static int getInt(String key, int defaultValue) {
        SharedPreferences prefs = prefs();
        return prefs == null ? defaultValue : prefs.getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putInt(key, value).apply();
        }
    }

    public static void remove(String key) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().remove(key).apply();
        }
    }
}
