/*
 * Relays each rewarded-ad callback by posting a task to BackgroundExecutor, and that task forwards
 * the same arguments to the listener set through setListener. The target is read when the task
 * runs, not when the callback arrives. A callback queued before setListener(null) is therefore
 * dropped, and one queued before a new listener is set reaches the new listener.
 */
package com.lormetix.adn.listener;

import com.lormetix.adn.ads.LormeTixAd;
import com.lormetix.adn.ads.LormeTixAdError;
import com.lormetix.adn.ads.rewarded.RewardItem;
import com.lormetix.adn.ads.rewarded.RewardedAdListener;
import com.lormetix.adn.threading.BackgroundExecutor;

public class MainThreadRewardedListener implements RewardedAdListener {
    /**
     * Null means events are discarded at delivery time. The field is public and can be replaced at
     * any moment.
     */
    public RewardedAdListener listener;

    public void setListener(RewardedAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void onUserEarnedReward(final LormeTixAd ad, final RewardItem item) {
        // The parameters are final so the posted task can capture them and deliver exactly the ad
        // and reward received here.
        BackgroundExecutor.post(new Runnable() {
            @Override
            public void run() {
                // Reads the field once into a local, so the null check and the call use the same
                // listener even if setListener runs in between.
                RewardedAdListener current = listener;
                if (current != null) {
                    current.onUserEarnedReward(ad, item);
                }
            }
        });
    }

    @Override
    public void onAdDismissed(final LormeTixAd ad) {
        BackgroundExecutor.post(new Runnable() {
            @Override
            public void run() {
                RewardedAdListener current = listener;
                if (current != null) {
                    current.onAdDismissed(ad);
                }
            }
        });
    }

    @Override
    public void onAdShowFailed(final LormeTixAd ad, final LormeTixAdError error) {
        BackgroundExecutor.post(new Runnable() {
            @Override
            public void run() {
                RewardedAdListener current = listener;
                if (current != null) {
                    current.onAdShowFailed(ad, error);
                }
            }
        });
    }

    @Override
    public void onAdClicked(final LormeTixAd ad) {
        BackgroundExecutor.post(new Runnable() {
            @Override
            public void run() {
                RewardedAdListener current = listener;
                if (current != null) {
                    current.onAdClicked(ad);
                }
            }
        });
    }

    @Override
    public void onAdLoaded(final LormeTixAd ad) {
        BackgroundExecutor.post(new Runnable() {
            @Override
            public void run() {
                RewardedAdListener current = listener;
                if (current != null) {
                    current.onAdLoaded(ad);
                }
            }
        });
    }

    /**
     * Unlike the other callbacks, a load failure carries only the error and no ad.
     */
    @Override
    public void onAdFailed(final LormeTixAdError error) {
        BackgroundExecutor.post(new Runnable() {
            @Override
            public void run() {
                RewardedAdListener current = listener;
                if (current != null) {
                    current.onAdFailed(error);
                }
            }
        });
    }

    @Override
    public void onAdImpression(final LormeTixAd ad) {
        BackgroundExecutor.post(new Runnable() {
            @Override
            public void run() {
                RewardedAdListener current = listener;
                if (current != null) {
                    current.onAdImpression(ad);
                }
            }
        });
    }

}
