package com.lormetix.adn.source;

import com.lormetix.adn.ads.LormeTixAdFormat;

/**
 * The kind of ad a loaded item is, which picks the controller that shows it. Each kind belongs to
 * one requested format.
 */
public enum AdSourceType {
    UNIFIED_BANNER(LormeTixAdFormat.BANNER),
    UNIFIED_INTERSTITIAL_FULLSCREEN(LormeTixAdFormat.INTERSTITIAL),
    NATIVEAD(LormeTixAdFormat.NATIVE),
    REWARDVIDEOAD(LormeTixAdFormat.REWARDED),
    APPOPEN(LormeTixAdFormat.APP_OPEN);

    public final LormeTixAdFormat format;

    AdSourceType(LormeTixAdFormat format) {
        this.format = format;
    }

    public static AdSourceType fromFormat(LormeTixAdFormat format) {
        for (AdSourceType type : values()) {
            // Each kind has its own format, so the first match is the only one.
            if (type.format == format) {
                return type;
            }
        }
        // No kind exists for an unlisted or null format, so callers must handle null.
        return null;
    }
}
