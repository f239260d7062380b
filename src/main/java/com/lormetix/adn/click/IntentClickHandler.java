/*
 * Opens an ad's intent URL as a click action. canHandle stores the URL in a field, so handle
 * relies on canHandle having run just before on the same instance. handle builds and starts the
 * intent. It logs a failure with reason 0 if no intent could be built and reason 1 if it could not
 * be started. On success it logs timings, reports the click with its flags and begins return
 * tracking for the ad.
 */
package com.lormetix.adn.click;

import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lormetix.adn.callback.ActionCallback;
import com.lormetix.adn.tracking.ClickReturnTracker;
import com.lormetix.adn.event.PlacementEventBuilder;
import com.lormetix.adn.stats.ReportEvent;
import com.lormetix.adn.logging.EventLogger;

class IntentClickHandler implements ClickHandler {

    private String url;

    public IntentClickHandler() {}

    @Override
    public boolean canHandle(ClickContext cc) {
        url = cc.adInfo.getIntentUrl();
        return !TextUtils.isEmpty(url);
    }

    @Override
    public boolean handle(final ClickContext cc, final ActionCallback callback) {
        cc.trackFlags |= 0x200;
        long now = SystemClock.elapsedRealtime();
        EventLogger.logEvent(6000319, cc.trackingInfo);
        final Intent intent = IntentUtils.buildIntentUnchecked(cc.appContext, url);
        if (null == intent) {
            EventLogger.logFailure(6000320, cc.trackingInfo, 0);
            return false;
        }

        final boolean started = IntentUtils.startIntent(cc.appContext, intent);
        if (started) {
            long end = SystemClock.elapsedRealtime();
            // total counts from the click's start, while the second timing counts only from intent
            // building; a click at 1000 ms, now at 1200 and end at 1350 gives 350 and 150.
            int total = (int) (end - cc.startTime);
            EventLogger.logTiming(6000321, cc.trackingInfo, total, (int) (end - now));
            PlacementEventBuilder builder = new PlacementEventBuilder().setClickComponent(cc.componentId);
            ReportEvent event = new ReportEvent(6000314);
            event.setEventData(cc.trackingInfo);
            event.setDetail(builder);
            event.setDuration((int) (end - cc.startTime));
            event.setMode(7);
            // The context keeps flag 0x400 as well as sending it, so later readers of cc.trackFlags see
            // that the click was reported.
            event.setFlags(cc.trackFlags |= 0x400);
            EventLogger.report(event);
            ClickReturnTracker.beginClick(cc.trackingInfo.getId());
        } else {
            EventLogger.logFailure(6000320, cc.trackingInfo, 1);
        }
        return started;
    }
}
