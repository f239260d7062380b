/*
 * Fans each banner ad callback out to up to three listeners: a primary one, a one-shot pending one
 * and a secondary one. Each callback method posts a task to BackgroundExecutor. That task asks
 * getListeners for the current list and calls the same method on each entry in order. Because
 * getListeners clears the pending slot, a pending listener sees only the first event dispatched
 * after it is set. clearListeners empties all three slots.
 */
package com.lormetix.adn.banner;

import com.lormetix.adn.ads.LormeTixAd;
import com.lormetix.adn.ads.LormeTixAdError;
import com.lormetix.adn.ads.banner.BannerAdListener;
import com.lormetix.adn.ads.rewarded.RewardItem;
import com.lormetix.adn.threading.BackgroundExecutor;

import java.util.LinkedList;
import java.util.List;

public class BannerListenerSet implements BannerAdListener {

    /**
     * Slots are public and may be null; null slots are left out when the list is built.
     */
    public BannerAdListener primaryListener;
    public BannerAdListener secondaryListener;
    public BannerAdListener pendingListener;

    public void setPrimaryListener(BannerAdListener listener) {
        primaryListener = listener;
    }

    public void setSecondaryListener(BannerAdListener listener) {
        secondaryListener = listener;
    }

    public void setPendingListener(BannerAdListener listener) {
        pendingListener = listener;
    }

    @Override
    public void onAdLoaded(LormeTixAd ad) {
        // getListeners runs inside the posted task, so the pending slot is read and cleared when
        // the task executes, not when onAdLoaded is called.
        BackgroundExecutor.post(() -> {
            for (BannerAdListener listener : (List<BannerAdListener>) getListeners()) {
                listener.onAdLoaded(ad);
            }
        });
    }

    @Override
    public void onAdShowFailed(LormeTixAd ad, LormeTixAdError error) {
        BackgroundExecutor.post(() -> {
            for (BannerAdListener listener : (List<BannerAdListener>) getListeners()) {
                listener.onAdShowFailed(ad, error);
            }
        });
    }

    @Override
    public void onAdImpression(LormeTixAd ad) {
        BackgroundExecutor.post(() -> {
            for (BannerAdListener listener : (List<BannerAdListener>) getListeners()) {
                listener.onAdImpression(ad);
            }
        });
    }

    @Override
    public void onAdClicked(LormeTixAd ad) {
        BackgroundExecutor.post(() -> {
            for (BannerAdListener listener : (List<BannerAdListener>) getListeners()) {
                listener.onAdClicked(ad);
            }
        });
    }

    @Override
    public void onAdFailed(LormeTixAdError error) {
        BackgroundExecutor.post(() -> {
            for (BannerAdListener listener : (List<BannerAdListener>) getListeners()) {
                listener.onAdFailed(error);
            }
        });
    }

    @Override
    public void onAdDismissed(LormeTixAd ad) {
        BackgroundExecutor.post(() -> {
            for (BannerAdListener listener : (List<BannerAdListener>) getListeners()) {
                listener.onAdDismissed(ad);
            }
        });
    }

    @Override
    public void onUserEarnedReward(LormeTixAd ad, RewardItem reward) {
        BackgroundExecutor.post(() -> {
            for (BannerAdListener listener : (List<BannerAdListener>) getListeners()) {
                listener.onUserEarnedReward(ad, reward);
            }
        });
    }

    /**
     * Builds a new list in the fixed order primary, pending, secondary, leaving out null slots;
     * with all three null it returns an empty list and the callbacks do nothing. For example, with
     * only the secondary and pending listeners set, the first call returns [pending, secondary]
     * and the next returns [secondary].
     */
    public final List getListeners() {
        List list = new LinkedList();

        if (primaryListener != null) {
            list.add(primaryListener);
        }

        // The pending listener receives only the next event.
        if (pendingListener != null) {
            list.add(pendingListener);
            pendingListener = null;
        }

        if (secondaryListener != null) {
            list.add(secondaryListener);
        }

        return list;
    }

    public void clearListeners() {
        primaryListener = null;
        pendingListener = null;
        secondaryListener = null;
    }
}
