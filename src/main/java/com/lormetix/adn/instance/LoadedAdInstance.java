package com.lormetix.adn.instance;

/**
 * What the request layer and the banner need of a loaded ad, next to its public handle.
 */
public interface LoadedAdInstance {
    String getAdId();

    /**
     * 1: the ad is answered by an install report when its package is installed; 2: when it is not;
     * anything else: the ad is always shown.
     */
    int getCacheType();

    /**
     * The package whose install state decides cache types 1 and 2.
     */
    String getPackageName();

    /**
     * Seconds between banner reloads; 0 or less turns reloading off.
     */
    long getRefreshInterval();
}
