package com.garsavan.ads

/**
 * Interface definition for callbacks invoked during the lifecycle of a Garsavan Ad.
 */
interface GarsavanAdsShowCallback {
    fun onAdShowSuccess(garsavanAd: GarsavanAd)
    /**
     * The ad is passed even on failure so the caller can tell which ad failed.
     */
    fun onAdShowFailed(garsavanAd: GarsavanAd, garsavanAdError: GarsavanAdError)
    fun onAdHidden(garsavanAd: GarsavanAd)
    fun onAdClicked(garsavanAd: GarsavanAd)
    fun onAdRewarded(garsavanAd: GarsavanAd)
    fun onAdRevenuePaid(garsavanAd: GarsavanAd)
}
