// Stand-in for the LevelPlay SDK: written for this project from the calls its code makes, not the vendor's code.
package com.unity3d.mediation;

import android.content.Context;

public final class LevelPlayAdSize {
    public static final LevelPlayAdSize BANNER = new LevelPlayAdSize(320, 50);
    public static final LevelPlayAdSize MEDIUM_RECTANGLE = new LevelPlayAdSize(300, 250);

    private final int width;
    private final int height;

    private LevelPlayAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** As wide as asked (dp), its height a sixth of the width kept within 50..90 dp; null for no width. */
    public static LevelPlayAdSize createAdaptiveAdSize(Context context, int widthDp) {
        if (widthDp <= 0) return null;
        return new LevelPlayAdSize(widthDp, Math.max(50, Math.min(90, widthDp / 6)));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
