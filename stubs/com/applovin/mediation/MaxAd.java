// Stand-in for the AppLovin MAX SDK (com.applovin.mediation): written for this project from the calls its code
// makes, not the vendor's code.
package com.applovin.mediation;

public interface MaxAd {
    String getAdUnitId();

    MaxAdFormat getFormat();

    double getRevenue();

    String getRevenuePrecision();

    String getNetworkName();

    String getNetworkPlacement();

    String getPlacement();

    String getCreativeId();

    long getRequestLatencyMillis();

    MaxAdWaterfallInfo getWaterfall();
}
