package com.lormetix.adn.fullscreen;

import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.click.ClickInfo;
import com.lormetix.adn.interaction.TouchPoint;

/**
 * What an ad session tells its controller: a click, a skip (dismissed), a close, a resume, that
 * the ad has shown to its end (completed), and that a further view (an end card) was loaded. A
 * closed session hides its view; the other events do nothing here.
 */
public abstract class AdEventListener {
    public final AdSession session;
    public final AdItem item;

    /**
     * Tied to one session and its item for its whole life.
     */
    public AdEventListener(AdSession session, AdItem item) {
        this.session = session;
        this.item = item;
    }

    public void onAdClicked(ClickInfo info, TouchPoint type) {
    }

    public void onAdDismissed(TouchPoint type) {
    }

    public void onAdClosed(TouchPoint type) {
        // Only hides the view; GONE also frees its space, and the session isn't ended here.
        session.getView().setVisibility(android.view.View.GONE);
    }

    public void onAdResumed(TouchPoint type) {
    }

    public void onAdCompleted() {
    }

    public void onAdViewLoaded(TouchPoint type, AdContainer container) {
    }
}
