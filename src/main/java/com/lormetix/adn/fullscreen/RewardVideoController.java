package com.lormetix.adn.fullscreen;

import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.ads.rewarded.RewardItem;
import com.lormetix.adn.ads.rewarded.RewardedAdListener;
import com.lormetix.adn.listener.MainThreadRewardedListener;

/**
 * A rewarded ad: the app's rewarded listener hears it on the main thread, and once the ad has
 * shown to its end the user earns the campaign's reward (extra reward_item, reward_count).
 */
public class RewardVideoController extends FullscreenAdController {
    /**
     * Makes sure the reward is granted at most once per controller.
     */
    public boolean rewarded;

    public RewardVideoController(AdItem item) {
        super(item);
        // The instanceof check stops a listener already wrapped from being wrapped again.
        if (item.listener instanceof RewardedAdListener && !(item.listener instanceof MainThreadRewardedListener)) {
            MainThreadRewardedListener mainThread = new MainThreadRewardedListener();
            mainThread.setListener((RewardedAdListener) item.listener);
            item.listener = mainThread;
        }
    }

    @Override
    public void reportClose() {
        // The close control shows before the reward is reported. Without a listener nothing is
        // granted and the flag stays false.
        super.reportClose();
        if (!rewarded && adItem.listener != null) {
            rewarded = true;
            adItem.listener.onUserEarnedReward(adItem.ad, new RewardItem(
                    adItem.getExtraJson().optString("reward_item", ""), adItem.getExtraJson().optInt("reward_count", 0)));
        }
    }
}
