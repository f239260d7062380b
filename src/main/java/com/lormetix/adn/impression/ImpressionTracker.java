/*
 * Base tracker for one ad item. startTracking fires the impression at most once per start: it
 * reports the event, notifies the item's listener and calls the onImpression hook. In timed mode
 * (mode 1), it first stamps the server time, records a view track and calls onTracked. reset
 * clears the started flag and the start time, so tracking can run again. Subclasses decide when
 * startTracking is called.
 */
package com.lormetix.adn.impression;

import android.view.View;

import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.config.ConfigManager;
import com.lormetix.adn.event.EventSubject;
import com.lormetix.adn.tracking.AdContext;
import com.lormetix.adn.tracking.AdEvents;
import com.lormetix.adn.tracker.AdTracker;

public abstract class ImpressionTracker extends AdTracker {
    public final AdItem item;
    public final int mode;

    public boolean started;
    public long startTime;

    public ImpressionTracker(AdItem item, int mode, AdContext adContext) {
        super(adContext);
        this.item = item;
        this.mode = mode;
    }

    public View getTrackedView(){
        return getView();
    }

    @Override
    public boolean checkImpression(long curTime) {
        return true;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public void reset() {
        started = false;
        startTime = 0;
    }

    public final void startTracking() {
        // This guard makes repeated calls do nothing until reset clears started.
        if (started) return;

        started = true;

        EventSubject event = EventSubject.from(item);
        if (isTimed()) {
            // Outside timed mode, startTime stays 0, and getStartTime returns that 0.
            startTime = ConfigManager.getInstance().getServerTime();

            AdEvents.trackView(1, item, getTrackedView());
            onTracked(event);
        }

        AdEvents.report(item, 6000203, null);
        if (item.listener != null) {
            item.listener.onAdImpression(item.ad);
        }
        onImpression(event);
    }

    public boolean isStarted(){
        return started;
    }

    public boolean isTimed() {
        return mode == 1;
    }

    //dispatched on first impression
    public void onImpression(EventSubject event){

    }

    //dispatched when timed tracking starts
    public void onTracked(EventSubject event){

    }
}
