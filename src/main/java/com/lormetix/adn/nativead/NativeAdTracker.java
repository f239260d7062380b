package com.lormetix.adn.nativead;

import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.tracker.AdTracker;
import com.lormetix.adn.tracking.AdContext;

/**
 * The tracker of an ad's own (native) creative, an image: on each tick of the ad's timer it hands
 * the time on to the ad (its AdContext) and knows how much of the display time is left.
 */
public class NativeAdTracker extends AdTracker {
    public final AdItem item;
    public final int mode;
    public long elapsed;

    public NativeAdTracker(AdItem item, int mode, AdContext context) {
        super(context);
        this.item = item;
        this.mode = mode;
    }

    /**
     * An image ad (neither video nor web) whose view is attached.
     */
    public boolean isReady() {
        return !item.isVideo() && !item.isWebAd() && getView() != null;
    }

    /**
     * The display time in ms.
     */
    public long getDuration() {
        return item.getDisplaySeconds() * 1000L;
    }

    @Override
    public long getRemainingTime() {
        // Clamped at 0: with 5 display seconds and 7000 ms elapsed this gives 0, not -2000.
        return Math.max(0, getDuration() - elapsed);
    }

    @Override
    public boolean onTimer(long elapsed) {
        // Stored first so getRemainingTime matches this tick.
        this.elapsed = elapsed;
        // Read once into a local so the null check and the call see the same reference.
        AdContext context = viewRef;
        if (context != null) {
            context.onTick(elapsed);
        }
        return super.onTimer(elapsed);
    }
}
