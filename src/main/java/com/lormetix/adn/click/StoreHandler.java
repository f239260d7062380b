/*
 * Opens the advertised app's store page when the ad opens in app and names a package. handle tries
 * up to three routes in order and stops at the first launch that succeeds: an overlay activity
 * (only when the config flag is on), then a strict web intent with a market-scheme fallback, then
 * an unchecked web intent. canHandle must run first on the same instance, because it stores the
 * appId that every query uses.
 */
package com.lormetix.adn.click;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.lormetix.adn.callback.ActionCallback;
import com.lormetix.adn.config.ConfigManager;
import com.lormetix.adn.event.PlacementEventBuilder;
import com.lormetix.adn.logging.EventLogger;
import com.lormetix.adn.model.AppInfo;
import com.lormetix.adn.prefs.ActivityMonitor;
import com.lormetix.adn.report.EventBuilder;
import com.lormetix.adn.stats.ReportEvent;
import com.lormetix.adn.tracking.ClickReturnTracker;

class StoreHandler implements ClickHandler {
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";
    private static final int MODE_OVERLAY = 1;
    private static final int MODE_WEB = 2;
    private static final int MODE_MARKET = 3;
    /**
     * Read once at class load; only a config value of 1 turns the overlay route on.
     */
    private static final boolean overlayEnabled =
            ConfigManager.getInstance().getIntOr("enii", "", 0) == 1;

    private String appId;
    private long startTime;

    private String resolveAppId(ClickContext ctx) {
        AppInfo appInfo = ctx.adInfo.getAppInfo();
        if (appInfo == null) {
            return null;
        }
        return appInfo.getPackageName();
    }

    private boolean openStoreLink(ClickContext ctx) {
        Intent intent = IntentUtils.buildWebIntent(
                ctx.appContext,
                "https://play.google.com/store/apps/details?" + buildQuery(ctx)
        );
        // The market URL is tried only when the web intent could not be built, that is, when its
        // host has no packageMap entry. A failed launch does not retry with it.
        if (intent == null) {
            // market is not a web scheme, so strict mode still builds a plain VIEW intent for it.
            intent = IntentUtils.buildWebIntent(
                    ctx.appContext,
                    "market://details?" + buildQuery(ctx)
            );
        }
        if (intent == null) {
            return false;
        }
        return launchStore(ctx, intent, false);
    }

    private boolean openOverlay(ClickContext ctx) {
        // Targets the store package explicitly and passes overlay and this app's package name as
        // extras. The intent is launched for a result from the current activity.
        Intent intent = new Intent("android.intent.action.VIEW");
        String pkgName = ctx.appContext.getPackageName();
        intent.setPackage(PLAY_STORE_PACKAGE);
        intent.setData(Uri.parse("https://play.google.com/d?" + buildQuery(ctx)));
        intent.putExtra("overlay", true);
        intent.putExtra("callerId", pkgName);
        return launchOverlay(ctx, intent);
    }

    private boolean openMarketIntent(ClickContext ctx) {
        // Non-strict, so it builds a plain VIEW intent even when the host has no mapped package,
        // letting the system pick a handler.
        Intent intent = IntentUtils.buildIntentUnchecked(
                ctx.appContext,
                "https://play.google.com/store/apps/details?" + buildQuery(ctx)
        );
        if (intent == null) {
            return false;
        }
        return launchStore(ctx, intent, true);
    }

    private String buildQuery(ClickContext ctx) {
        // appId pkg.demo with store params ref={sdk_click_id} gives id=pkg.demo&ref=t1_12345;
        // without params the query is just id=pkg.demo.
        String query = "id=" + this.appId;
        String extra = ctx.adInfo.getStoreParams();
        if (!TextUtils.isEmpty(extra)) {
            query = query + "&" + ctx.replaceClickId(extra);
        }
        return query;
    }

    @Override
    public boolean canHandle(ClickContext queryCtx) {
        // The assignment inside the condition sets appId as a side effect, and it is skipped when
        // the ad is not opened in app.
        return queryCtx.adInfo.isOpenInApp() && !TextUtils.isEmpty(appId = resolveAppId(queryCtx));
    }

    @Override
    public boolean handle(ClickContext queryCtx, ActionCallback callbackCtx) {
        // Bit 32 marks the attempt and any successful route adds 64, so after a failed
        // ActivityHandler the flags become 8|32|64 = 104.
        queryCtx.trackFlags |= 32;
        this.startTime = SystemClock.elapsedRealtime();

        if (overlayEnabled && openOverlay(queryCtx)) {
            return true;
        }
        if (openStoreLink(queryCtx)) {
            return true;
        }
        return openMarketIntent(queryCtx);
    }

    private boolean launchStore(ClickContext ctx, Intent intent, boolean isMarket) {
        // The attempt event is logged before launching, so a failure shows both this event and the
        // error status.
        EventLogger.logEvent(6000301, ctx.trackingInfo);
        Pair result = IntentUtils.startIntentWithResult(ctx.appContext, intent);
        boolean success;
        success = (Boolean) result.first;

        if (success) {
            long now = SystemClock.elapsedRealtime();
            // Mode is 3 for the unchecked intent and 2 for the strict web or market intent. The
            // two elapsed values count from context creation and from the start of handle.
            EventLogger.logEvent(6000311, ctx.trackingInfo,
                    isMarket ? MODE_MARKET : MODE_WEB,
                    (int) (now - ctx.startTime),
                    (int) (now - this.startTime));

            PlacementEventBuilder placement = new PlacementEventBuilder()
                    .setClickComponent(ctx.componentId);

            ReportEvent event = new ReportEvent(6000314);
            event.setTracking(ctx.trackingInfo);
            event.setPlacement(placement);
            event.setElapsed((int) (now - ctx.startTime));
            event.setSubType(isMarket ? 5 : 4);
            ctx.trackFlags |= 64;
            event.setFlags(ctx.trackFlags);
            EventLogger.sendEvent(event);

            // Web and market launches register the tracking key, while the overlay path passes the
            // whole trackingInfo instead.
            ClickReturnTracker.beginClick(ctx.trackingInfo.getKey());
        } else {
            EventBuilder extra = new EventBuilder();
            extra.put("error_msg", result.second);
            EventLogger.logStatus(6000302, ctx.trackingInfo, 0, extra);
        }

        return success;
    }

    private boolean launchOverlay(ClickContext ctx, Intent intent) {
        EventLogger.logEvent(6000301, ctx.trackingInfo);
        Pair result = IntentUtils.startActivityResult(
                ActivityMonitor.getInstance().getCurrentActivity(),
                intent
        );
        boolean success;
        success = (Boolean) result.first;

        if (success) {
            long now = SystemClock.elapsedRealtime();
            EventLogger.logEvent(6000311, ctx.trackingInfo, MODE_OVERLAY,
                    (int) (now - ctx.startTime),
                    (int) (now - this.startTime));

            PlacementEventBuilder placement = new PlacementEventBuilder()
                    .setClickComponent(ctx.componentId);

            ReportEvent event = new ReportEvent(6000314);
            event.setTracking(ctx.trackingInfo);
            event.setPlacement(placement);
            event.setElapsed((int) (now - ctx.startTime));
            // Sub type 3 marks the overlay route, against 4 for web and 5 for market in
            // launchStore.
            event.setSubType(3);
            ctx.trackFlags |= 64;
            event.setFlags(ctx.trackFlags);
            EventLogger.sendEvent(event);

            ClickReturnTracker.beginInlineAd(ctx.trackingInfo);
        } else {
            EventBuilder extra = new EventBuilder();
            extra.put("error_msg", result.second);
            EventLogger.logStatus(6000302, ctx.trackingInfo, 0, extra);
        }

        return success;
    }
}
