/*
 * Declares what a single fullscreen ad must provide to be loaded, shown and tracked, plus a helper
 * that turns an ad into a GarsavanAdDto. Implementations are loaded with the suspending loadAd,
 * which reports success as a Boolean. They are shown with showAd, whose events arrive on a
 * SharedFlow. After that they are released with destroy.
 */
package com.garsavan.ads.internal.adapter

import android.app.Activity
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdDto
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.ConsentSnapshot
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

internal interface FullscreenAd : GarsavanAdInternal {
    val isReady: Boolean
    val isFallback: Boolean
    override val overrideBidFloor: Double?
    var bidFloor: Double
    val invalidationCount: StateFlow<Int>
    val loadErrorMsg: String?
    val showErrorMsg: String?

    var consentSnapshot: ConsentSnapshot

    suspend fun loadAd(adLoadId: String, requestId: String): Boolean
    fun showAd(activity: Activity, placementId: String?, customData: String?): SharedFlow<ShowEvent>
    /**
     * Sets both the floor and the optional override in one call, which matches the mutable
     * bidFloor and the read-only overrideBidFloor above.
     */
    fun updateBidFloor(bidFloor: Double, overrideBidFloor: Double?)
    fun destroy()
    fun setExtraParameter(key: String, value: String?)
    fun setLocalExtraParameter(key: String, value: Any?)
}

/**
 * Copies the ad's current fields into a GarsavanAdDto, so later changes to the ad do not show in the
 * returned value.
 */
internal fun FullscreenAd.toGarsavanAd(): GarsavanAd {
    // The arguments are passed by position, so their order must follow the GarsavanAdDto
    // constructor's parameter order.
    return GarsavanAdDto(
        adUnitId,
        revenue,
        networkName,
        placementTag,
        adFormat,
        creativeId,
        latency,
        networkPlacement,
        revenuePrecision,
        waterfallInfo,
        overrideBidFloor
    )
}
