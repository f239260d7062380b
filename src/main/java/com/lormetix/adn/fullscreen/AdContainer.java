package com.lormetix.adn.fullscreen;

import android.content.Context;

import com.lormetix.adn.ad.AdItem;

/**
 * A further view of an ad shown over its session (the end card): a session of its own that is
 * finished from the start, so it offers its close control at once.
 */
public class AdContainer extends AdSession {
    public boolean dismissed;

    public AdContainer(Context context, AdItem item) {
        super(context, item);
        // Runs after super, so the session is set up before it is finished.
        finish();
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public void dismiss() {
        dismissed = true;
        // dismissed is set first, so whatever finish triggers already reads it as true.
        finish();
    }
}
