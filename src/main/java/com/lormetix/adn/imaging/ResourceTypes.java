package com.lormetix.adn.imaging;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Kinds of web resources the SDK serves itself, and the URL check for links.
 */
public abstract class ResourceTypes {
    public enum ResourceKind {
        JS
    }

    /**
     * A non-empty URL with a scheme (web or app link).
     */
    public static boolean isValidUrl(String url) {
        // A relative path such as "a/b" has no scheme and fails; "tel:123" passes.
        return !TextUtils.isEmpty(url) && !TextUtils.isEmpty(Uri.parse(url).getScheme());
    }
}
