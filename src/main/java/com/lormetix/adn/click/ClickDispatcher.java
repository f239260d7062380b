/*
 * Entry point for a click. It rejects missing, empty or excess clicks, logs the start, builds the
 * chain on the caller's thread and hands it to TaskExecutor. It then records a user click action
 * for the ad.
 */
package com.lormetix.adn.click;

import android.text.TextUtils;

import com.lormetix.adn.analytics.AnalyticsActionType;
import com.lormetix.adn.analytics.UserActionManager;
import com.lormetix.adn.callback.ActionCallback;
import com.lormetix.adn.reporting.ErrorReporter;
import com.lormetix.adn.imaging.TaskExecutor;
import com.lormetix.adn.logging.EventLogger;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class ClickDispatcher {
    /**
     * Counts chain tasks whose run has begun and not yet finished.
     */
    public static final AtomicInteger activeClicks = new AtomicInteger();

    public static void dispatch(ClickContext ctx, ActionCallback callback) {
        if (validate(ctx)) {
            return;
        }

        ClickLogger.reportStart(ctx);
        final ChainRunner chain = ChainBuilder.buildChain(ctx);

        TaskExecutor.ExecutorHolder.execute(new Runnable() {
            @Override
            public void run() {
                // The counter spans the whole chain run, so validate sees it while handlers
                // execute.
                activeClicks.incrementAndGet();
                ctx.adInfo.markClicked();
                chain.execute(ctx, callback);
                ClickLogger.reportElapsed(2300007, ctx.startTime, ctx);
                activeClicks.decrementAndGet();
            }
        });

        UserActionManager.getInstance().recordAction(ctx.adInfo.getAdId(), AnalyticsActionType.USER_ACTION_TYPE_CLICK, 0L);
    }

    // Returns true when the click must be rejected
    public static boolean validate(ClickContext ctx) {
        if (ctx == null) {
            // Status values 1, 2 and 3 tell apart a missing context, an empty click URL and too
            // many running clicks.
            EventLogger.logStatus(6000317, null, 1);
            ErrorReporter.report("Click param is missing");
            return true;
        }
        if (TextUtils.isEmpty(ctx.clickUrl)) {
            EventLogger.logStatus(6000317, ctx.trackingInfo, 2);
            ErrorReporter.reportWithTracking(ctx.toString(), ctx.trackingInfo);
            return true;
        }
        // Rejects once more than three chains are running, that is, at four or more.
        if (activeClicks.get() > 3) {
            EventLogger.logEvent(1101201, ctx.trackingInfo);
            EventLogger.logStatus(6000317, ctx.trackingInfo, 3);
            ErrorReporter.reportWithTracking("Click too frequently", ctx.trackingInfo);
            return true;
        }
        return false;
    }
}
