/*
 * Converts LevelPlay ad info, impression data and errors into Garsavan's internal ad and error
 * types, and passes a non-blank country code to an optional callback. Neither ad source fills
 * latency, network placement or waterfall info. A blank precision becomes null.
 */
package com.garsavan.ads.internal.adapter.levelplay

import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanAdInternalDto
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.impression.LevelPlayImpressionData

/**
 * Forwards the country code from a LevelPlay ad event to the SDK-level callback.
 */
internal fun LevelPlayAdInfo.notifyCountry(onCountryReceived: ((String) -> Unit)?) {
    // Nothing is invoked when the country is blank or the callback is null.
    country.takeIf { it.isNotBlank() }?.let { onCountryReceived?.invoke(it) }
}

/**
 * The ad format comes from the caller, and the placement tag is always null here.
 */
internal fun LevelPlayAdInfo.toGarsavanAdInternal(
    requestId: String,
    adLoadId: String,
    adFormat: String,
    overrideBidFloor: Double? = null,
): GarsavanAdInternal = GarsavanAdInternalDto(
    requestId       = requestId,
    adLoadId        = adLoadId,
    adUnitId        = adUnitId,
    revenue         = revenue,
    networkName     = adNetwork,
    placementTag    = null,
    adFormat        = adFormat,
    creativeId      = creativeId,
    latency         = null,
    networkPlacement = null,
    revenuePrecision = precision?.takeIf { it.isNotBlank() },
    waterfallInfo   = null,
    overrideBidFloor = overrideBidFloor,
)

/**
 * For example, a null mediationAdUnitId and a precision of "" give adUnitId "" and
 * revenuePrecision null.
 */
internal fun LevelPlayImpressionData.toGarsavanAdInternal(
    requestId: String,
    adLoadId: String,
    adFormat: String,
    overrideBidFloor: Double? = null,
): GarsavanAdInternal = GarsavanAdInternalDto(
    requestId       = requestId,
    adLoadId        = adLoadId,
    adUnitId        = mediationAdUnitId ?: "",
    revenue         = revenue,
    networkName     = adNetwork,
    placementTag    = placement,
    adFormat        = adFormat,
    creativeId      = creativeId,
    latency         = null,
    networkPlacement = null,
    revenuePrecision = precision?.takeIf { it.isNotBlank() },
    waterfallInfo   = null,
    overrideBidFloor = overrideBidFloor,
)

/**
 * This reads errorMessage and errorCode, and the ad unit ID is supplied by the caller.
 */
internal fun LevelPlayAdError.toGarsavanAdError(adUnitId: String?): GarsavanAdError =
    GarsavanAdError(
        message = errorMessage,
        adUnitId = adUnitId,
        code = errorCode,
    )
