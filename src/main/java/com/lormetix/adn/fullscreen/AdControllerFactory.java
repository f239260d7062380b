/*
 * Chooses the full-screen controller for an ad item from its ad type. Reward-video and unified
 * interstitial items get the Odc variants when the odcenf switch is on and the current script
 * engine has not loaded.
 */
package com.lormetix.adn.fullscreen;

import com.lormetix.adn.config.ConfigManager;
import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.scripting.AbstractScriptEngine;

public abstract class AdControllerFactory {
    /**
     * Evaluated once, when the class initializes, so later config changes do not affect it. It is
     * true only when odcenf reads exactly 1, and the default is 0.
     */
    public static final boolean isOdcEnabled = ConfigManager.getInstance().getIntOr("odcenf", "", 0) == 1;

    public static FullscreenAdController create(AdItem item) {
        switch (item.getAdType()) {
            case REWARDVIDEOAD:
                if (isOdcEnabled && !AbstractScriptEngine.current().isLoaded()) {
                    return new OdcRewardVideoController(item);
                }
                return new RewardVideoController(item);
            case UNIFIED_INTERSTITIAL_FULLSCREEN:
                if (isOdcEnabled && !AbstractScriptEngine.current().isLoaded()) {
                    return new OdcInterstitialController(item);
                }
                return new UnifiedInterstitialController(item);
            case APPOPEN:
                return new AppOpenController(item);
            default:
                return new FullscreenAdController(item);
        }
    }
}
