/*
 * Adds a visibility timer to the base impression tracker. startTracking runs when the view
 * attaches to the window. In timed mode, each checkImpression call then adds the time since the
 * previous call to visibleTime. Once that total reaches the item's display seconds, the stored
 * task is posted on the view. Detaching or releasing removes pending posts of that task, and
 * detaching also zeroes lastTime, so the detached gap is never counted.
 */
package com.lormetix.adn.impression;

import android.view.View;

import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.tracking.ClickReturnTracker;
import com.lormetix.adn.event.EventSubject;
import com.lormetix.adn.logging.EventLogger;
import com.lormetix.adn.tracking.AdContext;

public class DelayedImpressionTracker extends ImpressionTracker {
    //store timer task.
    public Runnable impressionTask;

    //track time impressions
    public final long thresholdMillis;

    public long lastTime;
    public long visibleTime;

    public final View contentView;

    public DelayedImpressionTracker(AdItem item, int mode, AdContext adContext, Runnable task, View contentView) {
        super(item, mode, adContext);
        this.contentView = contentView;
        // Display seconds become milliseconds, and the long literal keeps the product in long
        // arithmetic; for example, 5 seconds becomes 5000.
        this.thresholdMillis = item.getDisplaySeconds() * 1000L;
        this.impressionTask = task;
    }

    @Override
    public View getTrackedView() {
        return contentView;
    }

    @Override
    public void onTracked(EventSubject event){
        ClickReturnTracker.addAd(event);
    }

    @Override
    public void onImpression(EventSubject event){
        EventLogger.log(6000100, event);
        EventLogger.log(6000102, event);
        visibleTime = 0;
    }

    //call when view attached to window
    public void trackOnAttach(){
        startTracking();
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        super.onViewAttachedToWindow(v);
        trackOnAttach();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        View tracking = getView();
        if(tracking != null) {
            tracking.removeCallbacks(impressionTask);
        }
        // With lastTime at 0, the next update only restarts the clock instead of counting the time
        // spent detached.
        lastTime = 0;
        super.onViewDetachedFromWindow(v);
    }

    @Override
    public boolean checkImpression(long curTime) {
        //should pass
        if(!isTimed()) return true;

        return updateVisibleTime(curTime);
    }

    @Override
    public void release() {
        View view = getView();
        if(view != null){
            view.removeCallbacks(impressionTask);
        }
        impressionTask = null;

        super.release();
    }

    @Override
    public void reset() {
        super.reset();
        lastTime = 0;
        visibleTime = 0;
    }

    public final boolean updateVisibleTime(long currentTime) {
        //tracking pass
        if(thresholdMillis <= 0) return true;

        //did not start tracking
        if(!isStarted()) return false;

        //no view attached
        View view = getView();
        if(view == null) return false;

        // The first sample after a start or a detach only records the time; for example, calls at
        // 1000 and then 1600 add 600 ms.
        if(lastTime > 0){
            visibleTime += currentTime - lastTime;
        }
        lastTime = currentTime;

        if(visibleTime < thresholdMillis) return false;

        // The task runs later on the view's message queue, not inside this call, and a true result
        // tells the caller the threshold was met.
        view.post(impressionTask);
        //tracked!
        return true;
    }
}
