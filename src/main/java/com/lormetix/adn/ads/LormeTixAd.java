package com.lormetix.adn.ads;

import com.lormetix.adn.instance.LoadedAdInstance;

/**
 * The public handle of one loaded ad, as the app's listeners receive it. It keeps the loaded
 * instance it stands for.
 */
public class LormeTixAd {
    public final LoadedAdInstance instance;

    public LormeTixAd(LoadedAdInstance instance) {
        this.instance = instance;
    }

    public String getAdId() {
        // Delegates to the instance; a null instance makes this throw.
        return instance.getAdId();
    }
}
