package com.lormetix.adn.listener;

import android.content.Context;
import android.content.pm.PackageManager;

import com.lormetix.adn.core.AppContextHolder;

/**
 * Whether the device can show the SDK's web and playable ads: it has a WebView.
 */
public abstract class FeatureChecker {
    public static boolean isSupported() {
        Context context = AppContextHolder.get().getContext();
        // False without a context, so before the SDK has one everything reads as unsupported.
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW);
    }
}
