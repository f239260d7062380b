// Stand-in for the AppLovin MAX SDK's full-screen ads (not a vendor API; the base of MaxInterstitialAd and
// MaxRewardedAd here): written for this project, not the vendor's code. A load is answered by StandInAdServer;
// a show consumes the loaded ad and calls displayed, creative id, revenue, clicked, the subclass's
// reward and hidden, each posted in turn on the main looper.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.applovin.mediation.MaxAdExpirationListener;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinStandIn;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public abstract class StandInFullscreenAd {
    private final String adUnitId;
    private final MaxAdFormat format;
    final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, String> extraParameters = new HashMap<>();
    volatile MaxAdListener listener;
    private volatile MaxAdRevenueListener revenueListener;
    private volatile MaxAdReviewListener adReviewListener;
    private volatile StandInAdServer.LoadedAd loadedAd;
    private volatile boolean loading;

    StandInFullscreenAd(String adUnitId, MaxAdFormat format, Context context) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.context = context;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    /** The stand-in's ads do not expire, so the listener is never called and not kept. */
    public void setExpirationListener(MaxAdExpirationListener listener) {
    }

    public void setAdReviewListener(MaxAdReviewListener listener) {
        adReviewListener = listener;
    }

    public synchronized void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    /** Local extras are for the networks' adapters, which the stand-in has none of: not kept. */
    public void setLocalExtraParameter(String key, Object value) {
    }

    public synchronized Map<String, String> getExtraParameters() {
        return new HashMap<>(extraParameters);
    }

    public boolean isReady() {
        return loadedAd != null;
    }

    /** A ready ad is reported loaded again; a load in flight is not repeated. */
    public void loadAd() {
        StandInAdServer.LoadedAd ready = loadedAd;
        if (ready != null) {
            post(l -> l.onAdLoaded(ready));
            return;
        }
        if (loading) return;
        loading = true;
        Map<String, String> extras = getExtraParameters();
        Object result = StandInAdServer.request(context, adUnitId, format, extras);
        main.post(() -> {
            loading = false;
            AppLovinStandIn.record(adUnitId, extras, result instanceof StandInAdServer.LoadedAd);
            if (result instanceof StandInAdServer.LoadedAd) loadedAd = (StandInAdServer.LoadedAd) result;
            MaxAdListener l = listener;
            if (l == null) return;
            if (result instanceof StandInAdServer.LoadedAd) {
                l.onAdLoaded((StandInAdServer.LoadedAd) result);
            } else {
                l.onAdLoadFailed(adUnitId, (MaxError) result);
            }
        });
    }

    /**
     * This stub ignores the activity and custom data. The SDK shows the ad over the given
     * activity.
     */
    public void showAd(String placement, String customData, Activity activity) {
        StandInAdServer.LoadedAd ad = loadedAd;
        if (ad == null) {
            post(l -> l.onAdDisplayFailed(StandInAdServer.LoadedAd.none(adUnitId, format),
                new StandInAdServer.Error(StandInAdServer.AD_NOT_READY, "Ad is not ready")));
            return;
        }
        loadedAd = null;
        StandInAdServer.LoadedAd shown = ad.shownAt(placement);
        String failure = AppLovinStandIn.displayFailure(adUnitId);
        if (failure != null) {
            post(l -> l.onAdDisplayFailed(shown, new StandInAdServer.Error(StandInAdServer.DISPLAY_FAILED, failure)));
            return;
        }
        post(l -> l.onAdDisplayed(shown));
        main.post(() -> {
            MaxAdReviewListener review = adReviewListener;
            if (review != null) review.onCreativeIdGenerated(shown.getCreativeId(), shown);
        });
        main.post(() -> {
            MaxAdRevenueListener revenue = revenueListener;
            if (revenue != null) revenue.onAdRevenuePaid(shown);
        });
        // Here a click is reported for every show. The SDK reports one only when the user taps the
        // ad.
        post(l -> l.onAdClicked(shown));
        post(l -> onShown(l, shown));
        post(l -> l.onAdHidden(shown));
    }

    /** Releases the ad: its listeners and a loaded ad are dropped, so it is no longer ready. */
    public void destroy() {
        listener = null;
        revenueListener = null;
        adReviewListener = null;
        loadedAd = null;
    }

    /** Called between the click and onAdHidden of a show: the rewarded ad grants its reward here. */
    void onShown(MaxAdListener listener, StandInAdServer.LoadedAd ad) {
    }

    private void post(Consumer<MaxAdListener> call) {
        main.post(() -> {
            MaxAdListener l = listener;
            if (l != null) call.accept(l);
        });
    }
}
