package com.lormetix.adn.imaging;

import android.app.Activity;
import android.view.View;

public abstract class ActivityUtils {
    /**
     * Sticky immersive: a swipe shows the bars for a moment and they hide again. The layout flags
     * keep content laid out as if the bars were gone.
     */
    public static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

    /**
     * Hides (or shows again) the status and navigation bars of the Activity's window.
     */
    public static void setImmersive(Activity activity, boolean immersive) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Other UI flags are kept. Turning immersive off clears all six flags, even ones set
        // elsewhere.
        decor.setSystemUiVisibility(immersive ? flags | IMMERSIVE_FLAGS : flags & ~IMMERSIVE_FLAGS);
    }
}
