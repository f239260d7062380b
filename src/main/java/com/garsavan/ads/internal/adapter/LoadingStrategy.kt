package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal

/**
 * Handles fullscreen ad loading.
 *
 * Implementations decide how ads are loaded and served.
 */
internal interface LoadingStrategy {

    fun hasLoadedAd(adFormatType: GarsavanAdFormatType): Boolean
    /**
     * Unlike awaitLoadedAd, this does not suspend; null means nothing is loaded for the format
     * right now.
     */
    fun getLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd?
    suspend fun awaitLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd
    fun onAdShown(adFormatType: GarsavanAdFormatType)
    /**
     * trackAdSequentialCall gets each load result, with the failure message or null on success;
     * trackCooldownSkip gets each ad unit skipped for cooldown, with the strategy's request id.
     */
    fun startLoading(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String?,
        trackAdSequentialCall: (
            ad: GarsavanAdInternal,
            placementFormat: GarsavanAdFormatType,
            isHoldout: Boolean,
            loadFailMessage: String?
        ) -> Unit,
        trackCooldownSkip: (
            adUnitId: String,
            adFormat: String,
            requestId: String
        ) -> Unit,
    )
    fun stopLoading(adFormatType: GarsavanAdFormatType)
    /**
     * Covers every format, where stopLoading affects only the one given.
     */
    fun stopAll()
}
