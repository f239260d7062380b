package com.lormetix.adn.tracker;

import android.view.View;

import com.lormetix.adn.tracking.AdContext;
import com.lormetix.adn.tracking.ViewAttachTracker;

/**
 * Base of an ad's trackers (impression, native, video): follows the ad's view as it is attached
 * and detached, and is told of each tick of the ad's timer. The defaults describe a tracker with
 * no conditions of its own: its impression counts at once, it has no start time and no time
 * left, and it is available while it has a view.
 */
public abstract class AdTracker extends ViewAttachTracker {

    public AdTracker(AdContext context) {
        super(context);
    }

    /**
     * Whether the impression condition is met at this elapsed time.
     */
    public boolean checkImpression(long elapsed) {
        // Subclasses override this to add conditions; the default passes at any elapsed time,
        // including 0.
        return true;
    }

    public long getStartTime() {
        return 0;
    }

    public void reset() {
    }

    public View getView() {
        return findView();
    }

    /**
     * The ad has played or shown to its end.
     */
    public void onComplete() {
    }

    public boolean isAvailable() {
        // Availability rests on the view lookup alone, so a tracker whose view is gone reports
        // unavailable, whatever its impression state.
        return getView() != null;
    }

    /**
     * Ms the ad still has to show before it counts as seen in full.
     */
    public long getRemainingTime() {
        return 0;
    }

    /**
     * Each tick checks the impression; the tracker stays on the timer until released.
     */
    @Override
    public boolean onTimer(long elapsed) {
        checkImpression(elapsed);
        // The result of checkImpression is not used here; subclasses act on it inside their
        // override.
        return false;
    }
}
