package com.lormetix.adn.ads.banner;

import android.content.Context;

import com.lormetix.adn.banner.BannerView;

/**
 * The banner an app puts in its layout: {@code new BannerAdView(context, placementId)}, then
 * setListener, loadAd and, when done, destroy.
 */
public class BannerAdView extends BannerView {
    public BannerAdView(Context context, String placementId) {
        // Adds nothing to BannerView; apps use this public name.
        super(context, placementId);
    }
}
