/*
 * A banner view that requests ads through an AdRequester and reloads them on a timer. loadAd
 * stores the config and extras and asks the requester for a banner. loadCallback records the
 * returned instance and fires onAdLoaded through the shared listener set, whose primary entry
 * starts a RefreshTimer that is given reloadTask. reloadTask installs a RetryListener as the
 * one-shot pending listener before reloading, and destroy stops the cycle.
 */
package com.lormetix.adn.banner;

import android.content.Context;
import android.util.Pair;

import com.lormetix.adn.imaging.ViewTracker;
import com.lormetix.adn.ads.AdConfig;
import com.lormetix.adn.ads.LormeTixAd;
import com.lormetix.adn.ads.LormeTixAdFormat;
import com.lormetix.adn.ads.banner.BannerAdListener;
import com.lormetix.adn.threading.BackgroundExecutor;
import com.lormetix.adn.config.AdRegistry;
import com.lormetix.adn.source.AdSourceType;
import com.lormetix.adn.instance.LoadedAdInstance;
import com.lormetix.adn.fullscreen.AdView;
import com.lormetix.adn.fullscreen.RefreshTimer;
import com.lormetix.adn.request.AdInternalError;
import com.lormetix.adn.request.AdRequestListener;
import com.lormetix.adn.request.AdRequester;
import com.lormetix.adn.tracking.RewardExtras;
import com.lormetix.adn.ad.AdItem;

import java.util.List;
import java.util.Map;

public abstract class BannerView extends AdView {

  static {
    AdRegistry.getInstance()
        .register(AdSourceType.UNIFIED_BANNER);
  }

  public final BannerListenerSet listeners;
  public RefreshTimer refreshTimer;
  public AdRequester placement;
  public LoadedAdInstance loadedAd;
  public AdRequestListener loadCallback;
  public boolean destroyed = false;
  public AdConfig adConfig;
  public Map extras;
  public long refreshIntervalSeconds;

  public BannerView(Context context, String adUnitId) {
    super(context);
    // The listener set must exist before initListeners runs, because initListeners stores the
    // primary listener in it.
    listeners = new BannerListenerSet();
    initListeners();
    placement = AdRequester.of(adUnitId);
  }

  public void destroy() {
    // Removing queued reloadTask posts and setting destroyed work together: a reloadTask that
    // still runs afterwards returns at its destroyed check.
    BackgroundExecutor.run(() -> {
      removeCallbacks(reloadTask);
      listeners.clearListeners();
      if (refreshTimer != null) {
        refreshTimer.cancel();
        refreshTimer = null;
      }

      placement = null;
      ViewTracker.release(this);

      destroyed = true;
    });
  }

  public void loadAd(AdConfig config) {
    loadAd(config, null);
  }

  public void setListener(BannerAdListener listener) {
    listeners.setSecondaryListener(listener);
  }

  /**
   * Config and extras are kept in fields so reloadTask can repeat the same request.
   */
  public void loadAd(AdConfig config, Map<String, Object> extras) {
    this.adConfig = config;
    this.extras = extras;
    placement.requestAds(config, LormeTixAdFormat.BANNER, loadCallback);
  }

  public final Runnable reloadTask = () -> {
    if (destroyed) {
      return;
    }

    BannerView.this.listeners.setPendingListener(new RetryListener(this));
    loadAd(adConfig, extras);
  };

  public final void initListeners() {
    // Only onAdLoaded is overridden, so the other callbacks use the interface's default methods.
    // Each load cancels the previous timer before a new one replaces it and starts.
    listeners.setPrimaryListener(new BannerAdListener() {
      @Override
      public void onAdLoaded(LormeTixAd ad) {
        if (refreshTimer != null){
          refreshTimer.cancel();
        }

        refreshTimer = new RefreshTimer(BannerView.this,
            (AdItem) loadedAd,
            reloadTask);
        refreshTimer.start(getContext(), true);
      }
    });

    loadCallback = new AdRequestListener() {
            @Override
            public void onAds(List ads) {
              // Only the first pair is used, so the list must hold at least one entry. loadedAd
              // and refreshIntervalSeconds are set before onAdLoaded is dispatched, because the
              // primary listener hands loadedAd to the new RefreshTimer and RetryListener reads
              // the interval.
              Pair pair = (Pair) ads.get(0);
              loadedAd = (LoadedAdInstance) pair.second;
              RewardExtras.addRewardExtras((AdItem) loadedAd, extras);
              refreshIntervalSeconds = loadedAd.getRefreshInterval();
              LormeTixAd ad = (LormeTixAd) pair.first;
              listeners.onAdLoaded(ad);
              ((AdItem) loadedAd).listener = listeners;
            }

            @Override
            public void onError(AdInternalError error) {
              listeners.onAdFailed(error.toLormeTixAdError());
            }
          };
  }
}
