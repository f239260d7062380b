package com.lormetix.adn.ads;

/**
 * The ad formats an app can request. {@code type} is the number the ad server and the remote config
 * use for the format: it is sent as {@code placement_type} and suffixes per-format config keys
 * ({@code <flag>_<type>}).
 */
public enum LormeTixAdFormat {
    BANNER(1),
    INTERSTITIAL(2),
    NATIVE(3),
    REWARDED(4),
    APP_OPEN(5);

    /**
     * Starts at 1 and differs from the ordinal, so code that builds placement_type or config keys
     * must use type, not ordinal.
     */
    public final int type;

    LormeTixAdFormat(int type) {
        this.type = type;
    }
}
