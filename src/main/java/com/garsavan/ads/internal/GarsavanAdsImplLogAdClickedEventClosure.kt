package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.repository.logAdClickedEvent
import kotlinx.coroutines.CoroutineScope

/**
 * Logs the Clicked backend event for the given ad, with the holdout flag and the current init outcome.
 */
internal class GarsavanAdsImplLogAdClickedEventClosure(
    private val garsavanAdsImpl: GarsavanAdsImpl,
    private val garsavanAd: GarsavanAdInternal,
    private val isHoldout: Boolean,
) : suspend (CoroutineScope) -> Unit {

    /**
     * Runs as a suspend block with the scope unused; all ad fields are read from the captured ad
     * when it runs.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Init outcome is read from the config repository at run time, so it reflects the state
        // when logging happens.
        garsavanAdsImpl.eventRepository.logAdClickedEvent(
            garsavanAd.requestId,
            garsavanAd.adLoadId,
            garsavanAd.placementTag,
            garsavanAd.adUnitId,
            garsavanAd.adFormat,
            garsavanAd.networkName,
            garsavanAd.creativeId,
            isHoldout,
            garsavanAdsImpl.configRepository.initOutcome,
        )
    }
}
