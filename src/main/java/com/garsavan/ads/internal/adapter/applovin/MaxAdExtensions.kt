/*
 * Converts AppLovin MAX loaded ads, errors, waterfall info and per-network responses into
 * Garsavan's own ad, error and waterfall types. The ad conversion calls the waterfall conversion
 * when a waterfall is present. That conversion maps each network response, and each response turns
 * its load state into a fixed lowercase string. No state is kept between calls.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdWaterfallInfo
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxNetworkResponseInfo
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanAdInternalDto
import com.garsavan.ads.GarsavanAdNetworkResponse
import com.garsavan.ads.GarsavanAdWaterfallInfo

/**
 * Converts a loaded MAX ad into the internal Garsavan ad representation.
 * Blank network placement and revenue precision values are reported as null.
 */
internal fun MaxAd.toGarsavanAdInternal(
    requestId: String,
    adLoadId: String,
    overrideBidFloor: Double? = null,
): GarsavanAdInternal = GarsavanAdInternalDto(
    requestId          = requestId,
    adLoadId           = adLoadId,
    adUnitId           = adUnitId,
    revenue            = revenue,
    networkName        = networkName,
    placementTag       = placement,
    adFormat           = format.label,
    creativeId         = creativeId,
    latency            = requestLatencyMillis,
    networkPlacement   = networkPlacement.takeIf { it.isNotBlank() },
    revenuePrecision   = revenuePrecision.takeIf { it.isNotBlank() },
    waterfallInfo      = waterfall?.toGarsavanWaterfallInfo(),
    overrideBidFloor   = overrideBidFloor,
)

/**
 * Message and code are copied from the error unchanged, while the ad unit ID comes from the caller
 * and may be null.
 */
internal fun MaxError.toGarsavanAdError(adUnitId: String?): GarsavanAdError =
    GarsavanAdError(
        message = message,
        adUnitId = adUnitId,
        code = code,
    )

/**
 * Network responses keep their order, with one output entry per input, so an empty list stays
 * empty.
 */
internal fun MaxAdWaterfallInfo.toGarsavanWaterfallInfo(): GarsavanAdWaterfallInfo =
    GarsavanAdWaterfallInfo(
        name = name,
        testName = testName,
        latencyMillis = latencyMillis,
        networkResponses = networkResponses.map { it.toGarsavanNetworkResponse() },
    )

/**
 * Any state other than the three listed falls back to "not_attempted", the same string as
 * AD_LOAD_NOT_ATTEMPTED.
 */
private fun MaxNetworkResponseInfo.AdLoadState.toWireString(): String =
    when (this) {
        MaxNetworkResponseInfo.AdLoadState.AD_LOAD_NOT_ATTEMPTED -> "not_attempted"
        MaxNetworkResponseInfo.AdLoadState.AD_LOADED -> "loaded"
        MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD -> "failed_to_load"
        else -> "not_attempted"
    }

/**
 * Without a mediated network, the four string fields become "" and initializationStatus becomes
 * -1, so none of them is null. errorCode and errorMessage stay null when there is no error.
 */
internal fun MaxNetworkResponseInfo.toGarsavanNetworkResponse(): GarsavanAdNetworkResponse {
    return GarsavanAdNetworkResponse(
        adLoadState = adLoadState.toWireString(),
        networkName = mediatedNetwork?.name ?: "",
        adapterClassName = mediatedNetwork?.adapterClassName ?: "",
        adapterVersion = mediatedNetwork?.adapterVersion ?: "",
        sdkVersion = mediatedNetwork?.sdkVersion ?: "",
        initializationStatus = mediatedNetwork?.initializationStatus?.code ?: -1,
        isBidding = isBidding,
        latencyMillis = latencyMillis,
        errorCode = error?.code,
        errorMessage = error?.message,
    )
}
