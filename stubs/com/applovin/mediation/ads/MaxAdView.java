// Stand-in for the AppLovin MAX SDK (com.applovin.mediation.ads.MaxAdView): written for this project from the calls
// its code makes, not the vendor's code. A load is answered by StandInAdServer; a fill is displayed at once
// (displayed, creative id, revenue, clicked) and, while auto-refresh runs, the view loads again every
// AppLovinStandIn.adViewRefreshMillis. Its height is the format's, or the adaptive height with "adaptive_banner".
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdkUtils;
import com.applovin.sdk.AppLovinStandIn;
import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, String> extraParameters = new HashMap<>();
    private final Map<String, Object> localExtraParameters = new HashMap<>();
    private final Runnable refresh = this::request;
    private String placement;
    private String customData;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAdReviewListener adReviewListener;
    private boolean autoRefresh = true;
    private boolean loading;
    private boolean loaded;
    private boolean destroyed;

    public MaxAdView(String adUnitId, MaxAdFormat format, Context context) {
        super(context);
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public String getPlacement() {
        return placement;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public String getCustomData() {
        return customData;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        this.revenueListener = listener;
    }

    public void setAdReviewListener(MaxAdReviewListener listener) {
        this.adReviewListener = listener;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    public Map<String, String> getExtraParameters() {
        return new HashMap<>(extraParameters);
    }

    public Map<String, Object> getLocalExtraParameters() {
        return new HashMap<>(localExtraParameters);
    }

    public void loadAd() {
        main.removeCallbacks(refresh);
        request();
    }

    public void startAutoRefresh() {
        autoRefresh = true;
        if (loaded && !loading && !destroyed) {
            main.removeCallbacks(refresh);
            main.postDelayed(refresh, AppLovinStandIn.adViewRefreshMillis());
        }
    }

    public void stopAutoRefresh() {
        autoRefresh = false;
        main.removeCallbacks(refresh);
    }

    public void destroy() {
        destroyed = true;
        main.removeCallbacks(refresh);
        listener = null;
        revenueListener = null;
        adReviewListener = null;
    }

    private void request() {
        if (destroyed || loading) return;
        loading = true;
        Map<String, String> extras = getExtraParameters();
        Object result = StandInAdServer.request(getContext(), adUnitId, format, extras);
        main.post(() -> deliver(extras, result));
    }

    private void deliver(Map<String, String> extras, Object result) {
        loading = false;
        AppLovinStandIn.record(adUnitId, extras, result instanceof StandInAdServer.LoadedAd);
        if (destroyed) return;
        if (result instanceof StandInAdServer.LoadedAd) {
            loaded = true;
            StandInAdServer.LoadedAd ad = ((StandInAdServer.LoadedAd) result).shownAt(placement);
            if (listener != null) listener.onAdLoaded(ad);
            main.post(() -> display(ad));
        } else if (listener != null) {
            listener.onAdLoadFailed(adUnitId, (MaxError) result);
        }
        if (autoRefresh) main.postDelayed(refresh, AppLovinStandIn.adViewRefreshMillis());
    }

    private void display(StandInAdServer.LoadedAd ad) {
        if (destroyed) return;
        if (listener != null) listener.onAdDisplayed(ad);
        if (adReviewListener != null) adReviewListener.onCreativeIdGenerated(ad.getCreativeId(), ad);
        if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        // Here a click is reported after every display. The SDK reports one only when the user
        // taps the ad.
        if (listener != null) listener.onAdClicked(ad);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Context context = getContext();
        int widthPx = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
            ? AppLovinSdkUtils.dpToPx(context, format.getSize().getWidth())
            : MeasureSpec.getSize(widthMeasureSpec);
        AppLovinSdkUtils.Size size = "true".equals(extraParameters.get("adaptive_banner"))
            ? format.getAdaptiveSize(AppLovinSdkUtils.pxToDp(context, widthPx), context)
            : format.getSize();
        super.onMeasure(widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(AppLovinSdkUtils.dpToPx(context, size.getHeight()), MeasureSpec.EXACTLY));
    }
}
