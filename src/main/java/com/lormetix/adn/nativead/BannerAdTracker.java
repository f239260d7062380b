package com.lormetix.adn.nativead;

import android.view.View;

import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.tracking.AdContext;

/**
 * The tracker of an ad shown inside a given view (a banner): its display time is the ad's
 * refresh interval (else its display seconds), and when the ad's timer has run that long the
 * given task runs, once.
 */
public class BannerAdTracker extends NativeAdTracker {
    public final Runnable onDone;
    public boolean done;

    public BannerAdTracker(AdItem item, int mode, AdContext context, Runnable onDone, View view) {
        super(item, mode, context);
        this.onDone = onDone;
        this.view = view;
    }

    @Override
    public long getDuration() {
        long interval = item.getRefreshInterval();
        // The refresh interval is in seconds: 30 gives 30000 ms. Zero or less falls back to the
        // display time.
        return interval > 0 ? interval * 1000L : super.getDuration();
    }

    @Override
    public boolean onTimer(long elapsed) {
        super.onTimer(elapsed);
        // done keeps onDone to one run while ticks go on past the duration; a duration of 0 never
        // fires it.
        if (!done && getDuration() > 0 && elapsed >= getDuration()) {
            done = true;
            if (onDone != null) {
                onDone.run();
            }
        }
        // False keeps this tracker on the timer, which removes a listener that returns true;
        // super's answer is dropped.
        return false;
    }
}
