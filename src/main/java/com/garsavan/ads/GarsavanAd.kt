package com.garsavan.ads

/**
 * Base interface for all Garsavan ad revenue data.
 */
interface GarsavanAd {
    /** The ad unit ID for which the onAdRevenuePaid event occurred **/
    val adUnitId: String?
    /** The revenue amount for the ad. */
    val revenue: Double?
    /** The name of the mediated network where the ad originated. */
    val networkName: String?
    /** The placement label assigned to the ad unit. */
    val placementTag: String?
    /** The format of the ad (banner, rewarded, interstitial, etc.). */
    val adFormat: String?
    /** The creative ID assigned to the ad. */
    val creativeId: String?
    /** The latency in milliseconds of loading the ad. */
    val latency: Long?

    /**
     * The network placement ID defined by the mediated SDK.
     */
    val networkPlacement: String?
        get() = null

    /**
     * The precision of the revenue amount for the ad.
     */
    val revenuePrecision: String?
        get() = null

    /**
     * The waterfall information for the ad.
     */
    val waterfallInfo: GarsavanAdWaterfallInfo?
        get() = null

    /**
     * Defaults to null so implementations without a custom floor need not override it; GarsavanAdDto
     * overrides it with a constructor parameter.
     */
    val overrideBidFloor: Double?
        get() = null
}
