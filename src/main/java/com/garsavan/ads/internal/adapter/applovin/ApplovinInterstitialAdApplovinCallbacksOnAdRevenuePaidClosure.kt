/*
 * Wraps a revenue-paid callback as a suspend function of a CoroutineScope. When invoked, it
 * converts the captured MaxAd with the interstitial's current request id, load id and bid floor
 * and emits a Revenue event on showFlow.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.applovin.mediation.MaxAd
import com.garsavan.ads.internal.adapter.ShowEvent
import kotlinx.coroutines.CoroutineScope

// Emits a revenue event for the paid impression.
internal class ApplovinInterstitialAdApplovinCallbacksOnAdRevenuePaidClosure(
    private val interstitialAd: ApplovinInterstitialAd,
    private val maxAd: MaxAd
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Revenue goes to the same showFlow as the display and hidden events, so one collector
        // receives all four kinds.
        interstitialAd.showFlow.emit(
            ShowEvent.Revenue(
                maxAd.toGarsavanAdInternal(
                    interstitialAd.requestId,
                    interstitialAd.adLoadId,
                    interstitialAd.overrideBidFloor
                )
            )
        )
    }
}
