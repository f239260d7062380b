package com.lormetix.adn.ads.banner;

import com.lormetix.adn.ads.LormeTixAdListener;

/**
 * Listener of a banner ad.
 */
public interface BannerAdListener extends LormeTixAdListener {
}
