package com.garsavan.ads

/**
 * Standard implementation of ad revenue data with all the basic parameters.
 *
 * @property adUnitId The ad unit ID for which the onAdRevenuePaid event occurred
 * @property revenue The revenue amount for the ad.
 * @property networkName The name of the mediated network where the ad originated.
 * @property placementTag The placement label assigned to the ad unit.
 * @property adFormat The format of the ad (banner, rewarded, interstitial, etc.).
 * @property creativeId The creative ID assigned to the ad.
 * @property latency The latency in milliseconds of loading the ad.
 * @property networkPlacement The network placement ID defined by the mediated SDK.
 * @property revenuePrecision The precision of the revenue amount for the ad.
 * @property waterfallInfo The waterfall information for the ad.
 */
data class GarsavanAdDto(
    override val adUnitId: String,
    override val revenue: Double?,
    override val networkName: String?,
    override val placementTag: String?,
    override val adFormat: String,
    override val creativeId: String?,
    override val latency: Long?,
    override val networkPlacement: String? = null,
    override val revenuePrecision: String? = null,
    override val waterfallInfo: GarsavanAdWaterfallInfo? = null,
    override val overrideBidFloor: Double? = null
) : GarsavanAd
