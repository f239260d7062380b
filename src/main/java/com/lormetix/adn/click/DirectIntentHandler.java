/*
 * Opens the ad's landing URL with a non-strict intent, so a web URL needs no mapped package, then
 * reports success or the error text. It is the last handler in both fixed chains and runs only
 * when both flag and trackable are set. Unlike the other launchers, it registers no return
 * tracking.
 */
package com.lormetix.adn.click;

import android.content.Intent;
import android.os.SystemClock;
import android.util.Pair;

import com.lormetix.adn.callback.ActionCallback;
import com.lormetix.adn.event.PlacementEventBuilder;
import com.lormetix.adn.logging.EventLogger;
import com.lormetix.adn.report.EventBuilder;
import com.lormetix.adn.stats.ReportEvent;

class DirectIntentHandler implements ClickHandler {
    @Override
    public boolean canHandle(ClickContext queryCtx) {
        return queryCtx.flag && queryCtx.trackable;
    }

    @Override
    public boolean handle(ClickContext queryCtx, ActionCallback callbackCtx) {
        // Bit 128 marks the attempt and success adds 256, so after a failed ActivityHandler the
        // flags become 8|128|256 = 392.
        queryCtx.trackFlags |= 128;

        boolean success;
        // An empty landing URL yields a null intent, which startIntentWithResult turns into a
        // failure pair.
        Intent intent = IntentUtils.buildIntentUnchecked(
                queryCtx.appContext,
                queryCtx.adInfo.getLandingUrl()
        );

        Pair result = IntentUtils.startIntentWithResult(queryCtx.appContext, intent);
        success = (Boolean) result.first;

        if (success) {
            long now = SystemClock.elapsedRealtime();
            PlacementEventBuilder placement = new PlacementEventBuilder()
                    .setClickComponent(queryCtx.componentId);

            ReportEvent event = new ReportEvent(6000314);
            event.setTracking(queryCtx.trackingInfo);
            event.setPlacement(placement);
            event.setElapsed((int) (now - queryCtx.startTime));
            // Sub type 6 separates this path from the deep-link path (2) and the store paths (3 to
            // 5).
            event.setSubType(6);
            queryCtx.trackFlags |= 256;
            event.setFlags(queryCtx.trackFlags);
            EventLogger.sendEvent(event);
        } else {
            EventBuilder extra = new EventBuilder();
            extra.put("error_msg", result.second);
            EventLogger.logEvent(6000318, queryCtx.trackingInfo, extra);
        }

        return (Boolean) result.first;
    }
}
