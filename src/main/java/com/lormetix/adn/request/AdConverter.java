package com.lormetix.adn.request;

import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.ads.LormeTixAd;

/**
 * Makes the public ad object of a loaded item.
 */
public abstract class AdConverter {
    public static LormeTixAd convert(AdItem item) {
        // Each call makes a new public ad object, even for the same item.
        return new LormeTixAd(item);
    }
}
