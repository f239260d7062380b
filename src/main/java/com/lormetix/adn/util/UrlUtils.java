package com.lormetix.adn.util;

import android.net.Uri;
import android.text.TextUtils;

public abstract class UrlUtils {
    /**
     * Adds key=value (encoded) to the URL's query; an empty URL is returned unchanged.
     */
    public static String appendQueryParameter(String url, String key, String value) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        // Appends even when the key is already present, so repeated calls give duplicate
        // parameters.
        return Uri.parse(url).buildUpon().appendQueryParameter(key, value).build().toString();
    }
}
