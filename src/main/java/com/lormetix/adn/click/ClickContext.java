/*
 * Holds everything one click needs, captured once from the AdItem and the builder, so handlers
 * read a fixed snapshot. The constructor derives the deep-link fields, copies builder options,
 * stamps a start time and builds a per-click id used to fill store parameters. Handlers share one
 * instance along the chain, adding bits to trackFlags and measuring elapsed times against
 * startTime.
 */
package com.lormetix.adn.click;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lormetix.adn.core.AppContextHolder;
import com.lormetix.adn.config.ConfigManager;
import com.lormetix.adn.imaging.ResourceTypes;
import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.model.ClickParams;
import com.lormetix.adn.source.AdSourceType;
import com.lormetix.adn.event.EventSubject;

/**
 * Per-click state built from the ad item and builder. Only stateful, trackFlags, clickUrl and redirectUrl
 * are changed afterwards, by handlers during the chain.
 */
public class ClickContext {
    public final AdItem adInfo;
    public String clickUrl;
    public final Context appContext;
    public final boolean useDeepLink;
    public final boolean hasRedirect;
    public final String validUrl;
    public final boolean openInApp;
    public final EventSubject trackingInfo;
    public final String packageId;
    public final boolean overlay;
    public final boolean fallback;
    public final Integer errorCode;
    public final AdSourceType adType;
    public final ClickParams clickParams;
    public final boolean finishChain;
    public final int componentId;
    public final boolean flag;
    public final int position;
    public final boolean showDialog;
    public final boolean trackable;
    public final String clickIdTemplate;
    public final ClickInfo clickInfo;
    public final boolean intercepted;
    public final boolean requireReport;
    /**
     * This is set when the context is constructed, so every handler's elapsed figure counts from
     * then, not from when the chain started.
     */
    public final long startTime = SystemClock.elapsedRealtime();
    /**
     * HandlerChain writes this before each handle call.
     */
    public boolean stateful = false;
    /**
     * Each handler ORs in its own bits, so the value records which handlers ran and which of them
     * succeeded.
     */
    public int trackFlags = 0;
    public String redirectUrl;

    public ClickContext(ClickContextBuilder builder) {
        this.adInfo = builder.adInfo;
        this.adType = this.adInfo.getSourceType();
        this.clickUrl = this.adInfo.getClickUrl();

        String redirectHeader = this.adInfo.getDeepLinkUrl();
        this.useDeepLink = this.adInfo.shouldUseDeepLink();
        // validUrl holds the deep link only when it passes isValidUrl and is null otherwise, so
        // hasRedirect and validUrl always agree.
        this.hasRedirect = ResourceTypes.isValidUrl(redirectHeader);
        this.validUrl = !this.hasRedirect ? null : redirectHeader;
        this.openInApp = this.adInfo.isOpenInApp();
        this.trackable = this.adInfo.isTrackable();
        // Builder fields are renamed here: targetUrl becomes packageId, open becomes overlay and
        // tracking becomes fallback.
        this.packageId = builder.targetUrl;
        this.overlay = builder.open;
        this.fallback = builder.tracking;
        this.errorCode = builder.errorCode;
        this.flag = builder.flag;
        this.finishChain = builder.finishChain;
        this.appContext = AppContextHolder.getInstance().getContext();
        this.trackingInfo = EventSubject.from(this.adInfo);
        // This is always -1; no builder option sets it.
        this.position = -1;
        this.clickParams = new ClickParams(
                200,
                this.adInfo.getTrackingId(),
                null,
                "",
                this.adInfo.getLandingUrl(),
                "",
                null
        );
        this.componentId = builder.componentId;
        this.showDialog = builder.showDialog;
        this.clickInfo = builder.clickInfo;
        // Both stay false when no ClickInfo was attached through setClickInfo.
        this.intercepted = clickInfo != null && clickInfo.intercepted;
        this.requireReport = clickInfo != null && clickInfo.checkRequired;
        // Built once per context: tracking id "t1" and server time 12345 give "t1_12345".
        this.clickIdTemplate = this.adInfo.getTrackingId() + "_" + ConfigManager.getInstance().getServerTime();
    }

    public String replaceClickId(String template) {
        // Null or empty templates come back unchanged; otherwise every {sdk_click_id} becomes
        // clickIdTemplate, so "cid={sdk_click_id}" gives "cid=t1_12345".
        if (TextUtils.isEmpty(template)) {
            return template;
        }
        return template.replace("{sdk_click_id}", this.clickIdTemplate);
    }

    /**
     * Setters return the builder for chaining. Each build call makes a fresh context with its own
     * startTime and click id.
     */
    public static class ClickContextBuilder {
        public AdItem adInfo;
        public String targetUrl;
        public boolean open = false;
        public boolean tracking = false;
        public Integer errorCode = 0;
        public boolean flag = true;
        public boolean finishChain = true;
        public int componentId;
        public boolean showDialog = false;
        public ClickInfo clickInfo;

        public ClickContextBuilder(AdItem adInfo) {
            this.adInfo = adInfo;
        }

        public ClickContextBuilder withUrl(String url) {
            this.targetUrl = url;
            return this;
        }

        public final ClickContextBuilder withOpen(boolean open) {
            this.open = open;
            return this;
        }

        public final ClickContextBuilder withComponentId(int componentId) {
            this.componentId = componentId;
            return this;
        }

        public final ClickContextBuilder withTracking(boolean tracking) {
            this.tracking = tracking;
            return this;
        }

        /**
         * Takes componentId as it is, and maps name to url, forceOpen to open and noWait to tracking.
         */
        public ClickContextBuilder withConfig(ClickInfo info) {
            // info must be non-null, because its fields are read directly. This call does not
            // store info, so intercepted and requireReport stay false.
            return withComponentId(info.componentId)
                    .withUrl(info.name)
                    .withOpen(info.forceOpen)
                    .withTracking(info.noWait);
        }

        public ClickContextBuilder setClickInfo(ClickInfo info) {
            // Storing info first lets the context derive intercepted and requireReport from it.
            this.clickInfo = info;
            return withConfig(info);
        }

        public ClickContext build() {
            return new ClickContext(this);
        }
    }
}
