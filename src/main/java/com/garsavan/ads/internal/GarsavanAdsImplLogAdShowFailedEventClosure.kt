package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.ads.internal.repository.logAdShowFailedEvent
import kotlinx.coroutines.CoroutineScope

/**
 * Logs the Show-Failed backend event for a [ShowEvent.Failed], with the error string built as
 * `"Show failed for <format>, Error: <message>"`.
 */
internal class GarsavanAdsImplLogAdShowFailedEventClosure(
    private val garsavanAdsImpl: GarsavanAdsImpl,
    private val garsavanAd: GarsavanAdInternal,
    private val adFormatType: GarsavanAdFormatType,
    private val isHoldout: Boolean,
    private val event: ShowEvent.Failed,
) : suspend (CoroutineScope) -> Unit {

    /**
     * Example message: "Show failed for BANNER, Error: timeout".
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Holdout flag and init outcome come from the caller and the config repository; the error
        // text is the last-but-one argument.
        garsavanAdsImpl.eventRepository.logAdShowFailedEvent(
            garsavanAd.requestId,
            garsavanAd.adLoadId,
            adFormatType.name,
            garsavanAd.networkName,
            garsavanAd.creativeId,
            isHoldout,
            garsavanAdsImpl.configRepository.initOutcome,
            "Show failed for ${adFormatType.name}, Error: ${event.error.message}",
            garsavanAd.adUnitId,
        )
    }
}
