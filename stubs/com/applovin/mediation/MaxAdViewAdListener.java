// Stand-in for the AppLovin MAX SDK (com.applovin.mediation): written for this project from the calls its code
// makes, not the vendor's code.
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener {
    void onAdExpanded(MaxAd ad);

    void onAdCollapsed(MaxAd ad);
}
