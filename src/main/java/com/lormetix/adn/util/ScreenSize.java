package com.lormetix.adn.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * The display's size in pixels, from the context's resources, or the system's without one.
 */
public abstract class ScreenSize {
    public static int width(Context context) {
        return metrics(context).widthPixels;
    }

    public static int height(Context context) {
        return metrics(context).heightPixels;
    }

    public static DisplayMetrics metrics(Context context) {
        // Without a context the system resources are used, which carry none of the app's own
        // configuration.
        return (context == null ? Resources.getSystem() : context.getResources()).getDisplayMetrics();
    }
}
