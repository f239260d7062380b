// Not part of the AppLovin API: the rules of this project's AppLovin MAX stand-in (stubs/com/applovin/**), set by
// the example and the tests, and what the stand-in kept.
//
// Fill rule: an ad unit fills only when a revenue was set for it (setFill); an unknown ad unit gets no fill. The
// revenue is what MAX reports per impression (USD). When the request carries the bid-floor extra parameter
// (named by setBidFloorKey; its value a CPM in USD), the ad fills only when revenue * 1000 >= that floor.
// Loads, shows and SDK callbacks are answered asynchronously on the main looper.
package com.applovin.sdk;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AppLovinStandIn {
    private AppLovinStandIn() {
    }

    /** What an ad unit serves: the revenue per impression (USD) and the network that wins. */
    public static final class Fill {
        public final double revenue;
        public final String networkName;

        Fill(double revenue, String networkName) {
            this.revenue = revenue;
            this.networkName = networkName;
        }
    }

    /** An ad request as the stand-in answered it: the ad unit, the extra parameters it carried, whether it filled. */
    public static final class Request {
        public final String adUnitId;
        public final Map<String, String> extraParameters;
        public final boolean filled;

        Request(String adUnitId, Map<String, String> extraParameters, boolean filled) {
            this.adUnitId = adUnitId;
            this.extraParameters = extraParameters;
            this.filled = filled;
        }

        @Override
        public String toString() {
            return adUnitId + (filled ? " filled " : " no fill ") + extraParameters;
        }
    }

    private static final Map<String, Fill> fills = new ConcurrentHashMap<>();
    private static final List<Request> requests = new CopyOnWriteArrayList<>();
    private static final Map<String, String> displayFailures = new ConcurrentHashMap<>();
    private static volatile String bidFloorKey;
    private static volatile String countryCode;
    private static volatile AppLovinSdkConfiguration.ConsentFlowUserGeography userGeography;
    private static volatile boolean supportedCmp;
    private static volatile long adViewRefreshMillis;

    static {
        reset();
    }

    /** Clears every rule back to: no fills, country "us", geography UNKNOWN, no CMP. */
    public static void reset() {
        fills.clear();
        requests.clear();
        displayFailures.clear();
        bidFloorKey = null;
        countryCode = "us";
        userGeography = AppLovinSdkConfiguration.ConsentFlowUserGeography.UNKNOWN;
        supportedCmp = false;
        adViewRefreshMillis = 30_000;
    }

    public static void setFill(String adUnitId, double revenue) {
        setFill(adUnitId, revenue, "AppLovin");
    }

    public static void setFill(String adUnitId, double revenue, String networkName) {
        fills.put(adUnitId, new Fill(revenue, networkName));
    }

    public static void removeFill(String adUnitId) {
        fills.remove(adUnitId);
    }

    public static Fill fillFor(String adUnitId) {
        return fills.get(adUnitId);
    }

    /** The extra parameter whose value is a request's bid floor (a CPM in USD). */
    public static void setBidFloorKey(String key) {
        bidFloorKey = key;
    }

    public static String bidFloorKey() {
        return bidFloorKey;
    }

    /** Shows of this ad unit fail with the message (null: they display). */
    public static void setDisplayFailure(String adUnitId, String message) {
        if (message == null) displayFailures.remove(adUnitId); else displayFailures.put(adUnitId, message);
    }

    public static String displayFailure(String adUnitId) {
        return displayFailures.get(adUnitId);
    }

    public static void setCountryCode(String code) {
        countryCode = code.toLowerCase(Locale.ROOT);
    }

    public static String countryCode() {
        return countryCode;
    }

    public static void setUserGeography(AppLovinSdkConfiguration.ConsentFlowUserGeography geography) {
        userGeography = geography;
    }

    public static AppLovinSdkConfiguration.ConsentFlowUserGeography userGeography() {
        return userGeography;
    }

    public static void setSupportedCmp(boolean supported) {
        supportedCmp = supported;
    }

    public static boolean supportedCmp() {
        return supportedCmp;
    }

    /** Period of an ad view's auto-refresh. */
    public static void setAdViewRefreshMillis(long millis) {
        adViewRefreshMillis = millis;
    }

    public static long adViewRefreshMillis() {
        return adViewRefreshMillis;
    }

    // What the stand-in kept.

    /** Every ad request answered (its load callback called), in order. */
    public static List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** Called by the stand-in's ad classes as they answer a request. */
    public static void record(String adUnitId, Map<String, String> extraParameters, boolean filled) {
        requests.add(new Request(adUnitId, extraParameters, filled));
    }

    // What the stand-in kept for the application of the context.

    public static AppLovinSdkInitializationConfiguration initializationConfiguration(Context context) {
        return AppLovinSdk.getInstance(context).initializationConfiguration;
    }

    public static List<Map.Entry<String, Map<String, String>>> trackedEvents(Context context) {
        AppLovinEventService service = AppLovinSdk.getInstance(context).getEventService();
        synchronized (service) {
            return new ArrayList<>(service.events);
        }
    }

    public static int mediationDebuggerShows(Context context) {
        return AppLovinSdk.getInstance(context).mediationDebuggerShows;
    }

    public static int cmpShows(Context context) {
        return AppLovinSdk.getInstance(context).getCmpService().shows;
    }
}
