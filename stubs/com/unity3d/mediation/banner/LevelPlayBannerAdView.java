// Stand-in for the LevelPlay SDK (com.unity3d.mediation.banner.LevelPlayBannerAdView): written for this project
// from the calls its code makes, not the vendor's code. A load is answered by LevelPlayStandIn.request; a fill is
// displayed at once (displayed, impression data, clicked) and, unless auto-refresh is paused, the view
// loads again every LevelPlayStandIn.adViewRefreshMillis. Its height is its ad size's.
package com.unity3d.mediation.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayAdSize;
import com.unity3d.mediation.LevelPlayStandIn;

public class LevelPlayBannerAdView extends FrameLayout {
    private final String adUnitId;
    private final Config config;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable refresh = this::request;
    private LevelPlayBannerAdViewListener listener;
    private boolean paused;
    private boolean loading;
    private boolean loaded;
    private boolean destroyed;

    public LevelPlayBannerAdView(Context context, String adUnitId, Config config) {
        super(context);
        this.adUnitId = adUnitId;
        this.config = config;
    }

    public void setBannerListener(LevelPlayBannerAdViewListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        main.removeCallbacks(refresh);
        request();
    }

    public void pauseAutoRefresh() {
        paused = true;
        main.removeCallbacks(refresh);
    }

    public void resumeAutoRefresh() {
        paused = false;
        if (loaded && !loading && !destroyed) {
            main.removeCallbacks(refresh);
            main.postDelayed(refresh, LevelPlayStandIn.adViewRefreshMillis());
        }
    }

    public void destroy() {
        destroyed = true;
        main.removeCallbacks(refresh);
        listener = null;
    }

    private void request() {
        if (destroyed || loading) return;
        loading = true;
        Object result = LevelPlayStandIn.request(adUnitId, null);
        main.post(() -> deliver(result));
    }

    private void deliver(Object result) {
        loading = false;
        LevelPlayStandIn.record(adUnitId, null, result);
        if (destroyed) return;
        if (result instanceof LevelPlayAdInfo) {
            loaded = true;
            LevelPlayAdInfo info = (LevelPlayAdInfo) result;
            if (listener != null) listener.onAdLoaded(info);
            main.post(() -> display(info));
        } else if (listener != null) {
            listener.onAdLoadFailed((LevelPlayAdError) result);
        }
        if (!paused) main.postDelayed(refresh, LevelPlayStandIn.adViewRefreshMillis());
    }

    private void display(LevelPlayAdInfo info) {
        if (destroyed) return;
        if (listener != null) listener.onAdDisplayed(info);
        LevelPlayStandIn.reportImpression(info, config.placementName);
        // Every displayed banner reports a click in this stub; the LevelPlay SDK reports one only
        // when the user taps it.
        if (listener != null) listener.onAdClicked(info);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        super.onMeasure(widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(Math.round(config.adSize.getHeight() * density), MeasureSpec.EXACTLY));
    }

    public static final class Config {
        private final LevelPlayAdSize adSize;
        private final String placementName;

        private Config(LevelPlayAdSize adSize, String placementName) {
            this.adSize = adSize;
            this.placementName = placementName;
        }

        public static final class Builder {
            private LevelPlayAdSize adSize = LevelPlayAdSize.BANNER;
            private String placementName;

            public Builder setAdSize(LevelPlayAdSize adSize) {
                this.adSize = adSize;
                return this;
            }

            public Builder setPlacementName(String placementName) {
                this.placementName = placementName;
                return this;
            }

            public Config build() {
                return new Config(adSize, placementName);
            }
        }
    }
}
