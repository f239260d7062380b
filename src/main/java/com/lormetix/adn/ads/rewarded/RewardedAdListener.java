package com.lormetix.adn.ads.rewarded;

import com.lormetix.adn.ads.LormeTixAdListener;

/**
 * Listener of a rewarded ad; onUserEarnedReward tells the app to grant the reward.
 */
public interface RewardedAdListener extends LormeTixAdListener {
}
