package com.lormetix.adn.imaging;

import android.graphics.Rect;
import android.view.View;

import com.lormetix.adn.prefs.DeviceUtils;

public abstract class VisibilityUtils {
    /**
     * True when the view is shown and at least percent of its area is on screen; with
     * checkScreen, also only while the screen is on.
     */
    public static boolean isVisible(View view, int percent, boolean checkScreen) {
        if (view == null || !view.isShown() || (checkScreen && DeviceUtils.isScreenOff())) {
            return false;
        }
        // Longs keep width times height, and later times 100, from overflowing an int.
        long area = (long) view.getWidth() * view.getHeight();
        Rect rect = new Rect();
        if (area <= 0 || !view.getGlobalVisibleRect(rect)) {
            return false;
        }
        // Example: 1000x500 view, 600x500 shown, percent 50: 30,000,000 >= 25,000,000, so visible.
        return (long) rect.width() * rect.height() * 100 >= area * percent;
    }
}
