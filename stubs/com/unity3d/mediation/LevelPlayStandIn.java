// Not part of the LevelPlay API: the rules of this project's LevelPlay stand-in (stubs/com/unity3d/mediation/**),
// set by the example and the tests, and what the stand-in kept.
//
// Fill rule: an ad unit fills only when a revenue was set for it (setFill); an unknown ad unit gets no fill. The
// revenue is what LevelPlay reports per impression (USD). An ad built with a Config bid floor (a CPM in USD)
// fills only when revenue * 1000 >= that floor. Loads need LevelPlay.init to have succeeded. Every callback is
// posted on the main looper.
package com.unity3d.mediation;

import com.unity3d.mediation.impression.LevelPlayImpressionData;
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class LevelPlayStandIn {
    public static final int ERROR_NO_FILL = 509;
    public static final int ERROR_NOT_INITIALIZED = 510;
    public static final int ERROR_AD_NOT_READY = 520;

    private LevelPlayStandIn() {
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

    private static final Map<String, Fill> fills = new ConcurrentHashMap<>();
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    private static final AtomicInteger creatives = new AtomicInteger();
    static final List<LevelPlayImpressionDataListener> impressionListeners = new CopyOnWriteArrayList<>();
    static final Map<String, String> metaData = new ConcurrentHashMap<>();
    static volatile Boolean consent;
    static volatile boolean initialized;
    static volatile LevelPlayInitRequest initRequest;
    private static volatile String country;
    private static volatile long adViewRefreshMillis;

    static {
        reset();
    }

    /** Back to a fresh process: not initialized, nothing kept, no fills, country "US". */
    public static void reset() {
        fills.clear();
        requests.clear();
        impressionListeners.clear();
        metaData.clear();
        consent = null;
        initialized = false;
        initRequest = null;
        country = "US";
        adViewRefreshMillis = 30_000;
    }

    public static void setFill(String adUnitId, double revenue) {
        setFill(adUnitId, revenue, "ironSource");
    }

    public static void setFill(String adUnitId, double revenue, String networkName) {
        fills.put(adUnitId, new Fill(revenue, networkName));
    }

    /** The country each served ad reports. */
    public static void setCountry(String code) {
        country = code;
    }

    /** Period of a banner's auto-refresh. */
    public static void setAdViewRefreshMillis(long millis) {
        adViewRefreshMillis = millis;
    }

    public static long adViewRefreshMillis() {
        return adViewRefreshMillis;
    }

    // What the stand-in kept.

    public static boolean isInitialized() {
        return initialized;
    }

    public static LevelPlayInitRequest initRequest() {
        return initRequest;
    }

    /** The last LevelPlay.setConsent value; null when never set. */
    public static Boolean consent() {
        return consent;
    }

    /** Every ad request answered (its load callback called), in order: the ad unit, its bid floor, whether it filled. */
    public static List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Called by the stand-in's ad classes as they answer a request. */
    public static void record(String adUnitId, Double bidFloor, Object result) {
        requests.add(adUnitId + " floor=" + bidFloor + (result instanceof LevelPlayAdInfo ? " filled" : " no fill"));
    }

    public static Map<String, String> metaData() {
        return new HashMap<>(metaData);
    }

    // Serving, for the stand-in's ad classes.

    /** One ad request: a LevelPlayAdInfo when the ad unit fills above the floor, else a LevelPlayAdError. */
    public static Object request(String adUnitId, Double bidFloor) {
        if (!initialized) return new LevelPlayAdError(ERROR_NOT_INITIALIZED, "LevelPlay is not initialized");
        Fill fill = fills.get(adUnitId);
        if (fill == null) return new LevelPlayAdError(ERROR_NO_FILL, "No fill");
        if (bidFloor != null && fill.revenue * 1000 < bidFloor) {
            return new LevelPlayAdError(ERROR_NO_FILL, "No fill above the bid floor " + bidFloor);
        }
        return new LevelPlayAdInfo(adUnitId, fill.revenue, fill.networkName, "creative-" + creatives.incrementAndGet(),
            "BID", country);
    }

    /** Hands the impression of a shown ad to every impression-data listener. */
    public static void reportImpression(LevelPlayAdInfo info, String placement) {
        LevelPlayImpressionData data = new LevelPlayImpressionData(info.getAdUnitId(), info.getRevenue(),
            info.getAdNetwork(), placement, info.getCreativeId(), info.getPrecision());
        for (LevelPlayImpressionDataListener listener : impressionListeners) {
            listener.onImpressionSuccess(data);
        }
    }
}
