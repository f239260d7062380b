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
     * Both callbacks receive adRequestIdBasedOnLastCall so tracking can tie each sequential call
     * or cooldown skip to the preceding request.
     */
    fun startLoading(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String?,
        trackAdSequentialCall: (
            adInternal: GarsavanAdInternal,
            adFormatType: GarsavanAdFormatType,
            isFallback: Boolean,
            adRequestIdBasedOnLastCall: String?
        ) -> Unit,
        trackCooldownSkip: (
            currentAdSource: String,
            nextAdSource: String,
            adRequestIdBasedOnLastCall: String
        ) -> Unit,
    )
    fun stopLoading(adFormatType: GarsavanAdFormatType)
    /**
     * Covers every format, where stopLoading affects only the one given.
     */
    fun stopAll()
}
