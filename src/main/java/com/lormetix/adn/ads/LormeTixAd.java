package com.lormetix.adn.ads;

import com.lormetix.adn.instance.LoadedAdInstance;

/**
 * The public handle of one loaded ad, as the app's listeners receive it. It keeps the loaded
 * instance it stands for.
 */
public class LormeTixAd {
    public final LoadedAdInstance instance;
    public final String placementId;

    public LormeTixAd(LoadedAdInstance instance, String placementId) {
        this.instance = instance;
        this.placementId = placementId;
    }

    public String getAdId() {
        return instance.getAdId();
    }

    public String getPlacementId() {
        return placementId;
    }
}
