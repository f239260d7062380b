// Stand-in for the AppLovin MAX SDK (com.applovin.mediation): written for this project from the calls its code
// makes, not the vendor's code.
package com.applovin.mediation;

import java.util.List;

public interface MaxAdWaterfallInfo {
    String getName();

    String getTestName();

    long getLatencyMillis();

    List<MaxNetworkResponseInfo> getNetworkResponses();
}
