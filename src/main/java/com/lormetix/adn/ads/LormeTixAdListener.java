package com.lormetix.adn.ads;

import com.lormetix.adn.ads.rewarded.RewardItem;

/**
 * The callbacks every ad format shares; an ad's {@code listener} field holds one. Each has an
 * empty body, so a listener overrides only what it wants.
 */
public interface LormeTixAdListener {
    default void onAdLoaded(LormeTixAd ad) {
    }

    /**
     * The only callback without an ad: a load failure is reported by its error alone.
     */
    default void onAdFailed(LormeTixAdError error) {
    }

    default void onAdShowFailed(LormeTixAd ad, LormeTixAdError error) {
    }

    default void onAdImpression(LormeTixAd ad) {
    }

    default void onAdClicked(LormeTixAd ad) {
    }

    default void onAdDismissed(LormeTixAd ad) {
    }

    default void onUserEarnedReward(LormeTixAd ad, RewardItem item) {
    }
}
