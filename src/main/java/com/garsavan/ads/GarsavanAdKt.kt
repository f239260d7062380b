package com.garsavan.ads

/**
 * Only adUnitId and the shared fields below are passed on, so requestId and adLoadId never reach
 * the returned GarsavanAd.
 */
internal fun GarsavanAdInternal.toGarsavanAd(): GarsavanAd {
    return GarsavanAdDto(
        this.adUnitId, this.revenue, this.networkName, this.placementTag, this.adFormat,
        this.creativeId, this.latency, this.networkPlacement, this.revenuePrecision,
        this.waterfallInfo, this.overrideBidFloor
    )
}
