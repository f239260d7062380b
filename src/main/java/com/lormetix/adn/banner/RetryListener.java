/*
 * reloadTask puts this listener in the pending slot, so it handles only the first event after a
 * reload. A failure reposts reloadTask after refreshIntervalSeconds, so 30 gives 30000 ms. A load
 * restarts the refresh timer only while the view is attached.
 */
package com.lormetix.adn.banner;

import com.lormetix.adn.ads.LormeTixAd;
import com.lormetix.adn.ads.LormeTixAdError;
import com.lormetix.adn.ads.banner.BannerAdListener;

public class RetryListener implements BannerAdListener {

  private final BannerView banner;

  public RetryListener(BannerView banner) {
    this.banner = banner;
  }

  @Override
  public void onAdFailed(LormeTixAdError error) {
      banner.postDelayed(banner.reloadTask, banner.refreshIntervalSeconds * 1000);
  }

  @Override
  public void onAdLoaded(LormeTixAd ad) {
      if (banner.isAttachedToWindow() && banner.refreshTimer != null) {
        banner.refreshTimer.restart();
        banner.refreshTimer.schedule();
      }
  }
}
