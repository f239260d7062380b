/*
 * Handles clicks on an ad view by reporting and dispatching each one. A click is held back when a
 * timestamp check applies and the ad's script timestamp is not fresh. Held clicks wait in
 * PendingClicks until one of three things happens: the delay posted on the main-thread handler
 * elapses, the registry calls flushPending for this ad, or destroy runs. Each of those paths
 * re-checks clicks that are still young, then reports and dispatches them. Registration in the
 * constructor is undone by destroy, which also cancels posted callbacks.
 */
package com.lormetix.adn.tracking;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lormetix.adn.action.BaseClickController;
import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.click.ClickContext;
import com.lormetix.adn.click.ClickContext.ClickContextBuilder;
import com.lormetix.adn.click.ClickDispatcher;
import com.lormetix.adn.click.ClickInfo;
import com.lormetix.adn.event.PlacementEventBuilder;
import com.lormetix.adn.intercept.ClickInterceptor;
import com.lormetix.adn.event.EventSubject;
import com.lormetix.adn.stats.ReportEvent;
import com.lormetix.adn.logging.EventLogger;
import com.lormetix.adn.interaction.TouchPoint;
import com.lormetix.adn.tracker.ClickViewInfo;
import com.lormetix.adn.fullscreen.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClickController extends BaseClickController {

    public final AdItem ad;
    public final AdView adContainer;
    public final PendingClicks pending = new PendingClicks();
    public final Handler handler;

    public ClickController(AdItem ad, AdView adContainer) {
        super(adContainer.getContext());

        this.ad = ad;
        this.adContainer = adContainer;
        handler = new Handler(Looper.getMainLooper());

        // Registers flushPending under the ad id so the registry can release held clicks; destroy
        // unregisters it.
        ScriptTimestampRegistry.register(ad.getAdId(), this::flushPending);
    }

    public void handleClick(final ClickInfo click, final TouchPoint cType, long validTime) {
        boolean validate = true;
        // The check applies only when the script repository is enabled, the click asks for it and
        // the ad has click checking on; otherwise validate stays true.
        final boolean needsCheck = !WebScriptRepository.getInstance().isDisabled() &&
            click.checkRequired && null != ad && ad.isClickCheckEnabled();

        if (needsCheck) {
            // 需要做时间戳校验
            validate = checkAllowed(click, ad);
        }

        final ReportEvent clickEvent = buildEvent(click, cType, validTime);
        // Interceptor and feature are applied before either path, so held clicks carry them too.
        prepareTrack(click);

        if (validate) {
            // checkRequired can still be true here only when no check ran, because a passing
            // checkAllowed clears it.
            if (click.checkRequired) {
                clickEvent.setMode(1);
            }
            EventLogger.report(clickEvent);
            // 开始执行点击动作
            ClickContext ctx = new ClickContextBuilder(ad).setClickInfo(click).build();
            ClickDispatcher.dispatch(ctx, this);
        } else {
            // 暂存点击，延迟后再处理
            pending.enqueue(click, clickEvent);
            // One delayed run is posted per held click, but run clears every entry and removes its
            // own outstanding posts, so later triggers find nothing to do.
            handler.postDelayed(pending, ScriptTimestampRegistry.TTL_MILLIS);
        }
    }

    public final ReportEvent buildEvent(ClickInfo click, TouchPoint cType, long validTime) {
        PlacementEventBuilder placementEvent = new PlacementEventBuilder()
            .setClickComponent(click.componentId)
            .setPlacementSize(adContainer.getHeight(), adContainer.getWidth())
            .setValidTime(validTime).applyClickType(cType);

        PointF down = adContainer.getDownPoint();
        if (null != down) {
            placementEvent.setTouchDown(down.x, down.y);
        }
        PointF up = adContainer.getCurrentPoint();
        if (null != up) {
            placementEvent.setTouchUp(up.x, up.y);
        }

        ReportEvent clickEvent = new ReportEvent(6000300);
        clickEvent.setEventData(EventSubject.fromAd(ad));
        clickEvent.setDetail(placementEvent);
        return clickEvent;
    }

    public final void flushPending() {
        pending.run();
    }

    public void destroy() {
        pending.run();
        handler.removeCallbacksAndMessages(null);
        ScriptTimestampRegistry.unregister(ad.getAdId());
    }

    /**
     * Returns false only for a stale timestamp. Otherwise it sets component id 10013 when there is
     * a landing page, or 2005 for a downloadable app, and leaves it unchanged in any other case.
     * It then clears checkRequired and marks the click intercepted.
     */
    public final boolean checkAllowed(ClickInfo click, AdItem ad) {
        boolean allow;
        // A stale timestamp returns before touching the click, so the click keeps its
        // checkRequired flag.
        if (!ScriptTimestampRegistry.isFresh(ad.getAdId())) {
            return false;
        } else if (ad.hasLandingPage()) {
            click.componentId = 10013;
            allow = true;
        } else {
            if (ad.getAppInfo().isDownloadable()) {
                click.componentId = 2005;
            }
            allow = true;
        }

        click.checkRequired = false;
        click.intercepted = true;

        return allow;
    }

    public final void prepareTrack(ClickInfo click) {
        ClickViewInfo repo = ClickViewInfo.getInstance();

        ClickInterceptor interceptor = repo.getInterceptor(adContainer);
        if (null != interceptor) {
            interceptor.intercept(click);
        }

        click.feature = repo.getFeature(adContainer);
    }

    public class PendingClicks implements Runnable {

        public final Map<ClickInfo, Long> timestamps = new LinkedHashMap<>();
        public final Map<ClickInfo, ReportEvent> events = new LinkedHashMap<>();

        public void enqueue(ClickInfo info, ReportEvent event) {
            timestamps.put(info, SystemClock.elapsedRealtime());
            events.put(info, event);
        }

        @Override
        public void run() {
            if (timestamps.isEmpty()) return;

            List<ClickInfo> queue = new ArrayList<>(timestamps.keySet());
            // Reversed so the most recently held click is handled first.
            Collections.reverse(queue);

            for (ClickInfo info : queue) {
                Long queuedAt = timestamps.get(info);
                if (null == queuedAt) continue;

                // Only clicks held for less than the TTL are re-checked; older ones are reported
                // and dispatched without a check and keep checkRequired, which then sets mode 1.
                if (SystemClock.elapsedRealtime() - queuedAt < ScriptTimestampRegistry.TTL_MILLIS) {
                    checkAllowed(info, ad);
                }

                ReportEvent clickEvent = events.get(info);
                if (null != clickEvent && info.checkRequired) {
                    clickEvent.setMode(1);
                }
                EventLogger.report(clickEvent);

                // 开始执行点击动作
                ClickContext ctx = new ClickContextBuilder(ad).setClickInfo(info).build();
                ClickDispatcher.dispatch(ctx, ClickController.this);
            }

            // Clearing both maps and removing this runnable's remaining posts leaves nothing
            // pending until another click is held.
            timestamps.clear();
            events.clear();
            handler.removeCallbacks(this);
        }
    }

}
