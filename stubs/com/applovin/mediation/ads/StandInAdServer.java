// Stand-in for the AppLovin MAX SDK's ad serving (not a vendor API): written for this project, not the vendor's
// code. It answers a MAX ad request by the rules set on com.applovin.sdk.AppLovinStandIn.
package com.applovin.mediation.ads;

import android.content.Context;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxMediatedNetworkInfo;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.MaxReward;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinStandIn;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

final class StandInAdServer {
    static final int NO_FILL = 204;
    static final int SDK_NOT_INITIALIZED = -5;
    static final int DISPLAY_FAILED = -23;
    static final int AD_NOT_READY = -24;
    static final MaxReward REWARD = new MaxReward() {
    };
    private static final AtomicInteger creatives = new AtomicInteger();

    private StandInAdServer() {
    }

    /** One ad request: a LoadedAd when the ad unit fills above the request's floor, else an Error. */
    static Object request(Context context, String adUnitId, MaxAdFormat format, Map<String, String> extraParameters) {
        if (!AppLovinSdk.getInstance(context).isInitialized()) {
            return new Error(SDK_NOT_INITIALIZED, "AppLovin SDK is not initialized");
        }
        AppLovinStandIn.Fill fill = AppLovinStandIn.fillFor(adUnitId);
        if (fill == null) return new Error(NO_FILL, "No fill");
        String floorKey = AppLovinStandIn.bidFloorKey();
        String floor = floorKey == null ? null : extraParameters.get(floorKey);
        if (floor != null && fill.revenue * 1000 < Double.parseDouble(floor)) {
            return new Error(NO_FILL, "No fill above the bid floor " + floor);
        }
        return new LoadedAd(adUnitId, format, fill.revenue, fill.networkName, null,
            "creative-" + creatives.incrementAndGet());
    }

    static final class LoadedAd implements MaxAd {
        private final String adUnitId;
        private final MaxAdFormat format;
        private final double revenue;
        private final String networkName;
        private final String placement;
        private final String creativeId;

        LoadedAd(String adUnitId, MaxAdFormat format, double revenue, String networkName, String placement,
                 String creativeId) {
            this.adUnitId = adUnitId;
            this.format = format;
            this.revenue = revenue;
            this.networkName = networkName;
            this.placement = placement;
            this.creativeId = creativeId;
        }

        /** Stands for an ad that was not loaded, in a display failure. */
        static LoadedAd none(String adUnitId, MaxAdFormat format) {
            return new LoadedAd(adUnitId, format, 0, "", null, null);
        }

        LoadedAd shownAt(String placement) {
            return new LoadedAd(adUnitId, format, revenue, networkName, placement, creativeId);
        }

        // MaxAd
        @Override public String getAdUnitId() { return adUnitId; }
        @Override public MaxAdFormat getFormat() { return format; }
        @Override public double getRevenue() { return revenue; }
        /**
         * This stub always gives "exact". The SDK may also give "estimated", "publisher_defined"
         * or "undefined".
         */
        @Override public String getRevenuePrecision() { return "exact"; }
        @Override public String getNetworkName() { return networkName; }
        @Override public String getNetworkPlacement() { return ""; }
        @Override public String getPlacement() { return placement; }
        @Override public String getCreativeId() { return creativeId; }
        /**
         * This stub always gives 0. The SDK reports the measured request latency.
         */
        @Override public long getRequestLatencyMillis() { return 0; }

        /** A waterfall of the one network that filled. */
        @Override
        public MaxAdWaterfallInfo getWaterfall() {
            MaxMediatedNetworkInfo network = new MaxMediatedNetworkInfo() {
                @Override public String getName() { return networkName; }
                @Override public String getAdapterClassName() { return "stand-in." + networkName; }
                @Override public String getAdapterVersion() { return "1"; }
                @Override public String getSdkVersion() { return "1"; }
                @Override public InitializationStatus getInitializationStatus() { return InitializationStatus.INITIALIZED_SUCCESS; }
            };
            MaxNetworkResponseInfo response = new MaxNetworkResponseInfo() {
                @Override public AdLoadState getAdLoadState() { return AdLoadState.AD_LOADED; }
                @Override public MaxMediatedNetworkInfo getMediatedNetwork() { return network; }
                @Override public boolean isBidding() { return true; }
                @Override public long getLatencyMillis() { return 0; }
                @Override public MaxError getError() { return null; }
            };
            return new MaxAdWaterfallInfo() {
                @Override public String getName() { return "stand-in waterfall"; }
                @Override public String getTestName() { return ""; }
                @Override public long getLatencyMillis() { return 0; }
                @Override public List<MaxNetworkResponseInfo> getNetworkResponses() { return Collections.singletonList(response); }
            };
        }

        @Override
        public String toString() {
            return "MaxAd{" + adUnitId + ", " + format + ", revenue=" + revenue + ", network=" + networkName + "}";
        }
    }

    static final class Error implements MaxError {
        private final int code;
        private final String message;

        Error(int code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override public int getCode() { return code; }
        @Override public String getMessage() { return message; }
        /**
         * Always 0 here, unlike the SDK, which reports the measured request latency.
         */
        @Override public long getRequestLatencyMillis() { return 0; }

        @Override
        public String toString() {
            return "MaxError{" + code + ", " + message + "}";
        }
    }
}
