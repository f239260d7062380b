/*
 * Opens the ad's deep link as an activity and reports the outcome. It builds a strict intent from
 * validUrl and gives up early only when nothing resolves and LaunchPolicy says to skip. Otherwise
 * it starts the intent, then logs timings, a report event and a return-tracking key on success, or
 * the error text on failure.
 */
package com.lormetix.adn.click;

import android.content.Intent;
import android.os.SystemClock;
import android.util.Pair;

import com.lormetix.adn.callback.ActionCallback;
import com.lormetix.adn.event.PlacementEventBuilder;
import com.lormetix.adn.imaging.LaunchPolicy;
import com.lormetix.adn.logging.EventLogger;
import com.lormetix.adn.prefs.MarketingInstallReporter;
import com.lormetix.adn.report.EventBuilder;
import com.lormetix.adn.stats.ReportEvent;
import com.lormetix.adn.tracking.ClickReturnTracker;

class ActivityHandler implements ClickHandler {
    private Intent intent;
    private long startTime;

    @Override
    public boolean canHandle(ClickContext queryCtx) {
        return queryCtx.hasRedirect;
    }

    @Override
    public boolean handle(ClickContext queryCtx, ActionCallback callbackCtx) {
        boolean success;
        // Bit 8 records that this handler ran, even when it goes on to return false.
        queryCtx.trackFlags |= 8;
        this.startTime = SystemClock.elapsedRealtime();
        this.intent = IntentUtils.buildWebIntent(queryCtx.appContext, queryCtx.validUrl);

        // A null intent also resolves to null; if the policy doesn't skip, the start attempt then
        // fails with a null-argument message.
        if (IntentUtils.resolveIntent(queryCtx.appContext, this.intent) == null
                && LaunchPolicy.skipUnresolved(queryCtx.appContext)) {
            return false;
        }

        EventLogger.logEvent(6000304, queryCtx.trackingInfo);
        Pair result = IntentUtils.startIntentWithResult(queryCtx.appContext, this.intent);
        success = (Boolean) result.first;
        MarketingInstallReporter.getInstance().recordClick(queryCtx.adInfo, success);

        if (success) {
            long now = SystemClock.elapsedRealtime();
            // These are the time since the context was built and the time since this handler
            // began: context at 1000 ms, handler at 1200 and now 1500 give 500 and 300.
            EventLogger.logEvent(6000312, queryCtx.trackingInfo,
                    (int) (now - queryCtx.startTime),
                    (int) (now - this.startTime));

            PlacementEventBuilder placement = new PlacementEventBuilder()
                    .setClickComponent(queryCtx.componentId);

            ReportEvent event = new ReportEvent(6000314);
            event.setTracking(queryCtx.trackingInfo);
            event.setPlacement(placement);
            event.setElapsed((int) (now - queryCtx.startTime));
            event.setSubType(2);
            // With no earlier bits set, the flags sent here are 8|16 = 24.
            queryCtx.trackFlags |= 16;
            event.setFlags(queryCtx.trackFlags);
            EventLogger.sendEvent(event);

            ClickReturnTracker.beginClickOpen(queryCtx.trackingInfo.getKey());
        } else {
            EventBuilder extra = new EventBuilder();
            extra.put("error_msg", result.second);
            EventLogger.logStatus(6000305, queryCtx.trackingInfo, 0, extra);
        }

        return success;
    }
}
