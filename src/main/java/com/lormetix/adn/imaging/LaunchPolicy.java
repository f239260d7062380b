package com.lormetix.adn.imaging;

import android.content.Context;

/**
 * Whether an intent that the package manager does not resolve should be skipped rather than
 * started. From Android 11 (API 30) an app sees only the packages it declares, so for apps that
 * target it an unresolved intent may still open and is tried.
 */
public abstract class LaunchPolicy {
    public static boolean skipUnresolved(Context context) {
        // Without a context this is false, so unresolved intents are tried; only targets below 30
        // skip them.
        return context != null && context.getApplicationInfo().targetSdkVersion < 30;
    }
}
