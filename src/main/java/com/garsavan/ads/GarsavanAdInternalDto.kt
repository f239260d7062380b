/*
 * Holds one loaded ad's full internal record, including requestId and adLoadId, which toGarsavanAd
 * drops when it builds the public GarsavanAd.
 */
package com.garsavan.ads

/**
 * The last four fields default to null, so callers may leave them out.
 */
internal data class GarsavanAdInternalDto(
    override val requestId: String,
    override val adLoadId: String,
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
) : GarsavanAdInternal
