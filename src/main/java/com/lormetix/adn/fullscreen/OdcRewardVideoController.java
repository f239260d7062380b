package com.lormetix.adn.fullscreen;

import com.lormetix.adn.ad.AdItem;

/**
 * The rewarded ad as shown while the script engine is not loaded.
 */
public class OdcRewardVideoController extends RewardVideoController {
    /**
     * Adds nothing; all behaviour comes from RewardVideoController.
     */
    public OdcRewardVideoController(AdItem item) {
        super(item);
    }
}
