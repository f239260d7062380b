/*
 * On each timer tick, tests whether the tracked view meets a visibility threshold read from
 * config, and pauses or plays the callback to match.
 */
package com.lormetix.adn.tracking;

import android.view.View;

import com.lormetix.adn.imaging.VisibilityUtils;
import com.lormetix.adn.fullscreen.RefreshTimer.VisibilityCallback;
import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.config.ConfigReader;

public class ViewabilityCheck extends ViewAttachTracker {

    public final int visibleThreshold;
    public VisibilityCallback visibilityListener;

    public ViewabilityCheck(AdItem ad, AdContext view, VisibilityCallback callback) {
        super(view);
        // The threshold defaults to 50 and is looked up per ad format and ad.
        visibleThreshold = ConfigReader.getInt("bmvira", 50, ad.getAdFormat(), ad);
        visibilityListener = callback;
    }

    @Override
    public boolean onTimer(long ms) {
        // Each tick resolves the view again, so a reattached view is picked up without creating a
        // new check.
        View view = findView();
        if (!VisibilityUtils.isVisible(view, visibleThreshold, true)) {
            visibilityListener.pause();
        } else {
            visibilityListener.play();
        }
        return false;
    }

    @Override
    public void release() {
        super.release();
        visibilityListener = null;
    }

}
