/*
 * Full-screen controller variant that also feeds base-timer ticks into onTick through its view
 * observers. When the ad is dismissed, it ends the session and dismisses the child container after
 * the parent's dismissal handling.
 */
package com.lormetix.adn.fullscreen;

import com.lormetix.adn.interaction.TouchPoint;
import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.prefs.Timer;

import java.util.LinkedList;
import java.util.List;

public class UnifiedInterstitialController extends FullscreenAdController {
    public UnifiedInterstitialController(AdItem item) {
        super(item);
    }

    @Override
    public AdEventListener getAdListener() {
        return new InterstitialListener(this.session, this.adItem);
    }

    @Override
    public List getViewObservers() {
        List list = new LinkedList(super.getViewObservers());
        list.add((Timer.TickListener) this::onTick);
        return list;
    }

    public class InterstitialListener extends FullscreenAdController.FullscreenAdListener {
        public InterstitialListener(AdSession session, AdItem item) {
            super(session, item);
        }

        @Override
        public void onAdDismissed(TouchPoint type) {
            // The parent pause and dismissal logging run before the session is ended.
            super.onAdDismissed(type);
            UnifiedInterstitialController.this.onCountdownFinished();
        }
    }
}
