/*
 * Ad view whose background is set to opaque black (ARGB 0xFF000000) as soon as it is constructed.
 */
package com.lormetix.adn.fullscreen;

import android.content.Context;

public class BlackBackgroundView extends AdView {
    public BlackBackgroundView(Context context) {
        super(context);
        applyBackground();
    }

    public final void applyBackground() {
        setBackgroundColor(-16777216);
    }
}
