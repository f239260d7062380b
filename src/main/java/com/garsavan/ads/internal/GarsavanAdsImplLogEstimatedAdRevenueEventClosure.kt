/*
 * Packages one estimated-revenue log call as a suspend function taking a CoroutineScope, so a
 * caller can launch it as a coroutine; the scope argument itself is unused. Ad fields come from
 * the ad carried by the revenue event, while init outcome, country code and mediator name are read
 * from garsavanAdsImpl only when invoke runs.
 */
package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.adapter.ServedAdSnapshot
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.ads.internal.repository.logEstimatedAdRevenueEvent
import kotlinx.coroutines.CoroutineScope

/**
 * Logs the Estimated-Revenue backend event for a [ShowEvent.Revenue]. Bid floor, fallback flag and
 * consent come from the served-ad snapshot when present; consent otherwise falls back to the
 * consent snapshot provider.
 */
internal class GarsavanAdsImplLogEstimatedAdRevenueEventClosure(
    private val event: ShowEvent.Revenue,
    private val garsavanAdsImpl: GarsavanAdsImpl,
    private val adFormatType: GarsavanAdFormatType,
    private val servedAd: ServedAdSnapshot?,
    private val isHoldout: Boolean,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val garsavanAd = event.garsavanAd
        // Without a snapshot, bid floor and fallback flag are passed on as null; unlike consent,
        // no default is substituted.
        val bidFloor = servedAd?.overrideBidFloor
        val isFallback = servedAd?.isFallback
        // The provider is called only when servedAd is null or its consent is null.
        val consent = servedAd?.consent ?: garsavanAdsImpl.consentSnapshotProvider()
        garsavanAdsImpl.eventRepository.logEstimatedAdRevenueEvent(
            garsavanAd.requestId,
            garsavanAd.adLoadId,
            garsavanAd.placementTag,
            garsavanAd.adUnitId,
            garsavanAd.adFormat,
            garsavanAd.networkName,
            garsavanAd.revenue,
            garsavanAd.creativeId,
            isHoldout,
            garsavanAdsImpl.configRepository.initOutcome,
            adFormatType.name,
            garsavanAdsImpl.mediationInitializer.countryCode,
            garsavanAdsImpl.mediatorName,
            consent,
            bidFloor,
            isFallback,
        )
    }
}
