package com.garsavan.ads

/**
 * Interface definition for callbacks invoked during the lifecycle of a Garsavan AdView ad.
 */
interface GarsavanAdsAdViewCallback : GarsavanAdsLoadCallback {
    /**
     * Both methods have empty default bodies, so implementers override only the events they need.
     */
    fun onAdClicked(garsavanAd: GarsavanAd) {}
    fun onAdRevenuePaid(garsavanAd: GarsavanAd) {}
}
