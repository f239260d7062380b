/*
 * Reporting helpers used along the click path: a start event from ClickDispatcher, phase results
 * from HandlerChain, elapsed-time batches and outcome events. typeCode gives each skippable
 * handler a distinct bit, so HandlerChain can sum the codes into a mask.
 */
package com.lormetix.adn.click;

import android.os.SystemClock;

import com.lormetix.adn.event.PlacementEventBuilder;
import com.lormetix.adn.logging.EventLogger;
import com.lormetix.adn.stats.PerformanceEvent;
import com.lormetix.adn.report.EventBuilder;
import com.lormetix.adn.stats.ReportEvent;

public abstract class ClickLogger {
    public static void reportElapsed(int eventId, long startTime, ClickContext queryCtx) {
        // A non-positive start time leaves nothing to measure, so nothing is sent.
        if (startTime <= 0) {
            return;
        }
        long elapsed = SystemClock.elapsedRealtime() - startTime;
        PerformanceEvent event = new PerformanceEvent(eventId);
        event.setTracking(queryCtx.trackingInfo);
        event.setDuration(elapsed);
        EventLogger.sendBatch(event);
    }

    /**
     * HandlerChain passes phase 0 or 1 from its opening call, 1 when a handler can't be created,
     * and 2 when the loop ends with no handler succeeding.
     */
    public static void reportResult(boolean isEnd, int skipFlags, int phase, ClickContext queryCtx) {
        if (isEnd) {
            PlacementEventBuilder placement = new PlacementEventBuilder()
                    .setClickComponent(queryCtx.componentId)
                    .setJumpPriority(queryCtx.adInfo.getClickChain());
            EventLogger.logEvent(6000315, queryCtx.trackingInfo, skipFlags, phase, placement);
        } else {
            EventLogger.logStatus(6000316, queryCtx.trackingInfo, skipFlags, phase);
        }
    }

    public static void reportOutcome(Boolean success, int flags, ClickContext queryCtx) {
        int eventId;
        Integer resultCode = null;
        // Category is 1 when the ad has one and 0 otherwise. Only a true outcome carries flags as
        // the result code: success with flags 24 sends 4000002 with 24, and null sends 4000001.
        int category = queryCtx.adInfo.hasCategory() ? 1 : 0;

        if (success == null) {
            eventId = 4000001;
        } else if (success.booleanValue()) {
            eventId = 4000002;
            resultCode = Integer.valueOf(flags);
        } else {
            eventId = 4000003;
        }

        EventLogger.logEvent(eventId, queryCtx.trackingInfo, category, resultCode, (EventBuilder) null);
    }

    public static void reportStart(ClickContext queryCtx) {
        ReportEvent event = new ReportEvent(4000000);
        event.setTracking(queryCtx.trackingInfo);
        event.setSubType(queryCtx.componentId);
        event.setFlags(queryCtx.errorCode);
        EventBuilder extra = new EventBuilder();
        extra.put("data", queryCtx.adInfo.getClickData());
        event.setExtra(extra);
        EventLogger.sendEvent(event);
    }

    /**
     * Codes 1, 2 and 8 are distinct bits, so skipping ActivityHandler and DirectIntentHandler sums
     * to 9. Other handlers add 0, and the sum stays a mask only while each type appears once.
     */
    public static int typeCode(ClickHandler handler) {
        if (handler instanceof ActivityHandler) {
            return 1;
        }
        if (handler instanceof StoreHandler) {
            return 2;
        }
        if (handler instanceof DirectIntentHandler) {
            return 8;
        }
        return 0;
    }
}
