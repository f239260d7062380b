package com.lormetix.adn.fullscreen;

import com.lormetix.adn.ad.AdItem;

/**
 * An app-open ad, shown as a fullscreen ad.
 */
public class AppOpenController extends FullscreenAdController {
    /**
     * Adds nothing; all behaviour comes from FullscreenAdController.
     */
    public AppOpenController(AdItem item) {
        super(item);
    }
}
