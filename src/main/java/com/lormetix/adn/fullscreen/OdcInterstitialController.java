package com.lormetix.adn.fullscreen;

import com.lormetix.adn.ad.AdItem;

/**
 * The interstitial as shown while the script engine is not loaded.
 */
public class OdcInterstitialController extends UnifiedInterstitialController {
    /**
     * Adds nothing; all behaviour comes from UnifiedInterstitialController.
     */
    public OdcInterstitialController(AdItem item) {
        super(item);
    }
}
