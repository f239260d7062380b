package com.lormetix.adn.impression;

import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.lifecycle.LifecycleListener;
import com.lormetix.adn.tracking.AdContext;

/**
 * An item for tracking and dispatching impressions on view resume.
 */
public class ResumeImpressionTracker extends ImpressionTracker implements LifecycleListener {
    /**
     * Tracking starts on each onResume, but only the first counts until reset, since startTracking
     * ignores repeats.
     */
    public ResumeImpressionTracker(AdItem item, int mode, AdContext adContext) {
        super(item, mode, adContext);
    }

    @Override
    public void onResume() {
        startTracking();
    }
}
