package com.garsavan.ads

/**
 * Interface definition for callbacks invoked during the lifecycle of a Garsavan Ad.
 */
interface GarsavanAdsLoadCallback {
    /**
     * Exactly one of these two is expected per load request.
     */
    fun onAdLoadSuccess(garsavanAd: GarsavanAd)
    fun onAdLoadFailed(garsavanAdError: GarsavanAdError)
}
