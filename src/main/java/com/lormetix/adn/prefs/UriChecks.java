package com.lormetix.adn.prefs;

import android.net.Uri;

public abstract class UriChecks {
    /**
     * True for http and https URIs.
     */
    public static boolean isWebUri(Uri uri) {
        String scheme = uri == null ? null : uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }
}
