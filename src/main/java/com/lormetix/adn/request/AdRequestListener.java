/*
 * Receives the result of an ad request: an internal error, or the ad pairs that were kept.
 */
package com.lormetix.adn.request;

import android.util.Pair;

import com.lormetix.adn.ads.LormeTixAd;
import com.lormetix.adn.instance.LoadedAdInstance;

import java.util.List;

public interface AdRequestListener {
    void onError(AdInternalError error);

    void onAds(List<Pair<LormeTixAd, LoadedAdInstance>> ads);
}
