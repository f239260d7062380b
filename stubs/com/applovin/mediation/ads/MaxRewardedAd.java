// Stand-in for the AppLovin MAX SDK (com.applovin.mediation.ads.MaxRewardedAd): written for this project from the
// calls its code makes, not the vendor's code. One instance per ad unit and application; every completed show
// grants the reward.
package com.applovin.mediation.ads;

import android.content.Context;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxRewardedAdListener;
import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd extends StandInFullscreenAd {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private MaxRewardedAd(String adUnitId, Context context) {
        super(adUnitId, MaxAdFormat.REWARDED, context);
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        MaxRewardedAd ad = instances.get(adUnitId);
        if (ad == null || ad.context != app) {
            ad = new MaxRewardedAd(adUnitId, app);
            instances.put(adUnitId, ad);
        }
        return ad;
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    @Override
    void onShown(MaxAdListener listener, StandInAdServer.LoadedAd ad) {
        // Here every show grants the reward. The SDK grants it only when the user earns it.
        if (listener instanceof MaxRewardedAdListener) {
            ((MaxRewardedAdListener) listener).onUserRewarded(ad, StandInAdServer.REWARD);
        }
    }
}
