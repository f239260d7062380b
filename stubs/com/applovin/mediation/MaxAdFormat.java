// Stand-in for the AppLovin MAX SDK (com.applovin.mediation): written for this project from the calls its code
// makes, not the vendor's code.
package com.applovin.mediation;

import android.content.Context;
import com.applovin.sdk.AppLovinSdkUtils;

public final class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER", 320, 50);
    public static final MaxAdFormat MREC = new MaxAdFormat("MREC", 300, 250);
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("INTER", 0, 0);
    public static final MaxAdFormat REWARDED = new MaxAdFormat("REWARDED", 0, 0);

    private final String label;
    private final AppLovinSdkUtils.Size size;

    private MaxAdFormat(String label, int widthDp, int heightDp) {
        this.label = label;
        this.size = new AppLovinSdkUtils.Size(widthDp, heightDp);
    }

    public String getLabel() {
        return label;
    }

    public AppLovinSdkUtils.Size getSize() {
        return size;
    }

    /** An anchored adaptive banner: as wide as asked, its height a sixth of the width kept within 50..90 dp. */
    public AppLovinSdkUtils.Size getAdaptiveSize(int widthDp, Context context) {
        if (this != BANNER) return size;
        return new AppLovinSdkUtils.Size(widthDp, Math.max(50, Math.min(90, widthDp / 6)));
    }

    @Override
    public String toString() {
        return label;
    }
}
