// Stand-in for the LevelPlay SDK's full-screen ads (not a vendor API; the base of LevelPlayInterstitialAd and
// LevelPlayRewardedAd here): written for this project, not the vendor's code. A load is answered by
// LevelPlayStandIn.request; a show consumes the loaded ad and posts displayed, the impression data, clicked (by
// rule), the subclass's reward and closed, in turn, on the main looper.
package com.unity3d.mediation;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public abstract class StandInFullscreenAd {
    private final String adUnitId;
    private final Double bidFloor;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile LevelPlayAdInfo loaded;
    private volatile boolean loading;

    protected StandInFullscreenAd(String adUnitId, Double bidFloor) {
        this.adUnitId = adUnitId;
        this.bidFloor = bidFloor;
    }

    public boolean isAdReady() {
        return loaded != null;
    }

    /** A ready ad is reported loaded again; a load in flight is not repeated. */
    public void loadAd() {
        LevelPlayAdInfo ready = loaded;
        if (ready != null) {
            main.post(() -> onLoaded(ready));
            return;
        }
        if (loading) return;
        loading = true;
        Object result = LevelPlayStandIn.request(adUnitId, bidFloor);
        main.post(() -> {
            loading = false;
            LevelPlayStandIn.record(adUnitId, bidFloor, result);
            if (result instanceof LevelPlayAdInfo) {
                loaded = (LevelPlayAdInfo) result;
                onLoaded(loaded);
            } else {
                onLoadFailed((LevelPlayAdError) result);
            }
        });
    }

    public void showAd(Activity activity, String placementName) {
        LevelPlayAdInfo info = loaded;
        if (info == null) {
            LevelPlayAdInfo none = new LevelPlayAdInfo(adUnitId, null, null, null, null, "");
            main.post(() -> onDisplayFailed(
                new LevelPlayAdError(LevelPlayStandIn.ERROR_AD_NOT_READY, "Ad is not ready"), none));
            return;
        }
        loaded = null;
        main.post(() -> onDisplayed(info));
        main.post(() -> LevelPlayStandIn.reportImpression(info, placementName));
        // Every show reports a click in this stub; the LevelPlay SDK reports one only when the
        // user taps the ad.
        main.post(() -> onClicked(info));
        main.post(() -> onShown(info));
        main.post(() -> onClosed(info));
    }

    protected abstract void onLoaded(LevelPlayAdInfo info);

    protected abstract void onLoadFailed(LevelPlayAdError error);

    protected abstract void onDisplayed(LevelPlayAdInfo info);

    protected abstract void onDisplayFailed(LevelPlayAdError error, LevelPlayAdInfo info);

    protected abstract void onClicked(LevelPlayAdInfo info);

    /** Called between the click and the close of a show: the rewarded ad grants its reward here. */
    protected void onShown(LevelPlayAdInfo info) {
    }

    protected abstract void onClosed(LevelPlayAdInfo info);
}
