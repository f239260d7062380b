package com.garsavan.ads

import java.util.concurrent.CopyOnWriteArrayList

/** Records each ad callback as a line ("shown inter-1", "showFailed inter-1: message") and each ad it was given. */
class AdCallbacks : GarsavanAdsShowCallback, GarsavanAdsAdViewCallback {
    /**
     * Thread-safe lists, so the test can poll them through runUntil while callbacks append.
     */
    val calls = CopyOnWriteArrayList<String>()
    val ads = CopyOnWriteArrayList<GarsavanAd>()

    /**
     * The ad is stored before the line, so ads.last() matches the latest call.
     */
    private fun record(name: String, ad: GarsavanAd) {
        ads += ad
        calls += "$name ${ad.adUnitId}"
    }

    override fun onAdLoadSuccess(garsavanAd: GarsavanAd) = record("loaded", garsavanAd)
    /**
     * A load failure carries no ad, so only a line is recorded and ads does not grow.
     */
    override fun onAdLoadFailed(garsavanAdError: GarsavanAdError) {
        calls += "loadFailed ${garsavanAdError.adUnitId}: ${garsavanAdError.message}"
    }
    override fun onAdShowSuccess(garsavanAd: GarsavanAd) = record("shown", garsavanAd)
    /**
     * The unit id comes from the error, not the ad.
     */
    override fun onAdShowFailed(garsavanAd: GarsavanAd, garsavanAdError: GarsavanAdError) {
        ads += garsavanAd
        calls += "showFailed ${garsavanAdError.adUnitId}: ${garsavanAdError.message}"
    }
    override fun onAdHidden(garsavanAd: GarsavanAd) = record("hidden", garsavanAd)
    override fun onAdClicked(garsavanAd: GarsavanAd) = record("clicked", garsavanAd)
    override fun onAdRewarded(garsavanAd: GarsavanAd) = record("rewarded", garsavanAd)
    /**
     * The revenue is printed with Double.toString, so 0.0005 reads "5.0E-4" and 0.002 reads
     * "0.002".
     */
    override fun onAdRevenuePaid(garsavanAd: GarsavanAd) = record("revenue ${garsavanAd.revenue}", garsavanAd)
}
